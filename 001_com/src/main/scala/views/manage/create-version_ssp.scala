/*
 * Renders the page for adding a version to an add-on. The title is captured from fixed text plus
 * the plugin's name. The body is a one-column container with the flash messages and then the
 * createVersion markup, written unescaped. The plugin value is read only for the title.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }
import com.atlassian.marketplace.http.rest.representations.PluginRep

object $_scalate_$create$dashversion_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val plugin: PluginRep = $_scalate_$_context.attribute("plugin")
    val createVersion: String = $_scalate_$_context.attribute("createVersion")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    val localResourceBase: String = $_scalate_$_context.attribute("localResourceBase")
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("modules") = capture { $_scalate_$_context << "create-version" }
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("title") = capture {
      // Example: the name "A&B" gives "Create Version - A&amp;B" when markup escaping is on, since
      // <<< escapes the value.
      $_scalate_$_context << "\n    Create Version - ";
      $_scalate_$_context <<< (plugin.name);
      $_scalate_$_context << "\n"
    }
    $_scalate_$_context << "\n<div class=\"container_16 oneCol\">\n    <div class=\"grid_16\">\n        ";
    context.render("/views/flash-messages.ssp")
    // These spaces carry no newline, so the fragment starts on the same line as the last output of
    // the flash messages.
    $_scalate_$_context << "        ";
    // The fragment is written raw and must be complete HTML, because unescape bypasses the
    // escaping that <<< would otherwise apply.
    $_scalate_$_context <<< (unescape(createVersion));
    $_scalate_$_context << "\n    </div>\n</div>";
  }
}

class $_scalate_$create$dashversion_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$create$dashversion_ssp.$_scalate_$render(context)
}
