/*
 * Renders the edit page for an add-on version. It sets 'manage-version' as the modules value and a
 * title made of the plugin name and its version string. The body is a one-column container with
 * the flash messages followed by the editVersion markup, written unescaped.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }
import com.atlassian.marketplace.http.rest.representations.PluginRep

object $_scalate_$version_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val plugin: PluginRep = $_scalate_$_context.attribute("plugin")
    val editVersion: String = $_scalate_$_context.attribute("editVersion")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    val localResourceBase: String = $_scalate_$_context.attribute("localResourceBase")
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("modules") = capture { $_scalate_$_context << "manage-version" }
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    Edit Version - ";
      $_scalate_$_context <<< (plugin.name);
      $_scalate_$_context << " ";
      // Example: plugin name "Foo" with version "1.2" gives "Edit Version - Foo 1.2". Both values
      // are escaped by <<<, while the single space between them is written raw.
      $_scalate_$_context <<< (plugin.version.version);
      $_scalate_$_context << "\n"
    }
    $_scalate_$_context << "\n<div class=\"container_16 oneCol\">\n    <div class=\"grid_16\">\n        ";
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n        ";
    $_scalate_$_context <<< (unescape(editVersion));
    $_scalate_$_context << "\n    </div>\n</div>";
  }
}

class $_scalate_$version_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$version_ssp.$_scalate_$render(context)
}
