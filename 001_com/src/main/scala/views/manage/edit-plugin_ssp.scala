/*
 * Renders the edit page for an existing add-on. Besides the modules value and a title built from
 * the plugin name, it captures a head attribute holding a stylesheet link under resourceBase.
 * Flash messages are rendered before the edit-plugin container rather than inside it. The
 * container holds only the editPlugin markup, written unescaped.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }
import com.atlassian.marketplace.http.rest.representations.PluginRep

object $_scalate_$edit$dashplugin_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val plugin: PluginRep = $_scalate_$_context.attribute("plugin")
    val editPlugin: String = $_scalate_$_context.attribute("editPlugin")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    val localResourceBase: String = $_scalate_$_context.attribute("localResourceBase")
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("modules") = capture { $_scalate_$_context << "edit-plugin" }
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    Edit Add-on - ";
      $_scalate_$_context <<< (plugin.name);
      $_scalate_$_context << "\n"
    }
    $_scalate_$_context.attributes("head") = capture {
      $_scalate_$_context << "\n    <link rel=\"stylesheet\" type=\"text/css\" href=\"";
      $_scalate_$_context <<< (resourceBase);
      // Example: resourceBase "/static" gives href="/static/css/admin.css", while "/static/" would
      // give "/static//css/admin.css", because the path is appended without a check.
      $_scalate_$_context << "/css/admin.css\">\n"
    }
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n<div class=\"container_16 oneCol\" id=\"edit-plugin\">\n    <div class=\"grid_16\">\n        ";
    $_scalate_$_context <<< (unescape(editPlugin));
    $_scalate_$_context << "\n    </div>\n</div>\n";
  }
}

class $_scalate_$edit$dashplugin_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$edit$dashplugin_ssp.$_scalate_$render(context)
}
