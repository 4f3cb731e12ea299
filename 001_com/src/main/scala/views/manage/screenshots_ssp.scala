/*
 * Renders the screenshot management page for an add-on. It sets 'manage-screenshots' as the
 * modules value, a title ending in the plugin name, and a head attribute with an admin.css link
 * under resourceBase. The body is a one-column container with the flash messages and then the
 * manageScreenshots markup, written unescaped.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }
import com.atlassian.marketplace.http.rest.representations.PluginRep

object $_scalate_$screenshots_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val plugin: PluginRep = $_scalate_$_context.attribute("plugin")
    val manageScreenshots: String = $_scalate_$_context.attribute("manageScreenshots")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("modules") = capture { $_scalate_$_context << "manage-screenshots" }
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    Manage Screenshots - ";
      $_scalate_$_context <<< (plugin.name);
      $_scalate_$_context << "\n"
    }
    $_scalate_$_context.attributes("head") = capture {
      $_scalate_$_context << "\n    <link rel=\"stylesheet\" type=\"text/css\" href=\"";
      $_scalate_$_context <<< (resourceBase);
      $_scalate_$_context << "/css/admin.css\">\n"
    }
    // The flash messages come inside the grid div, just before the screenshot markup.
    $_scalate_$_context << "<div class=\"container_16 oneCol\">\n    <div class=\"grid_16\">\n        ";
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n        ";
    // Raw output: any markup in the fragment reaches the page unchanged.
    $_scalate_$_context <<< (unescape(manageScreenshots));
    $_scalate_$_context << "\n    </div>\n</div>";
  }
}

class $_scalate_$screenshots_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$screenshots_ssp.$_scalate_$render(context)
}
