/*
 * Renders the add-on upload page. It sets a fixed title and a head attribute linking admin.css
 * under resourceBase, then writes an edit-plugin container with the flash messages followed by the
 * pluginUpload markup, written unescaped. No modules attribute is set.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }

object $_scalate_$pluginUpload_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val pluginUpload: String = $_scalate_$_context.attribute("pluginUpload")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context.attributes("title") = capture { $_scalate_$_context << "\n    Add-on Upload\n" }
    $_scalate_$_context.attributes("head") = capture {
      $_scalate_$_context << "\n    <link rel=\"stylesheet\" type=\"text/css\" href=\"";
      $_scalate_$_context <<< (resourceBase);
      $_scalate_$_context << "/css/admin.css\">\n"
    }
    $_scalate_$_context << "<div class=\"container_16 oneCol\" id=\"edit-plugin\">\n    <div class=\"grid_16\">\n        ";
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n        ";
    // The upload markup is emitted raw, so it must be finished HTML; escaping it would show its
    // tags as text.
    $_scalate_$_context <<< (unescape(pluginUpload));
    $_scalate_$_context << "\n    </div>\n</div>\n";
  }
}

class $_scalate_$pluginUpload_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$pluginUpload_ssp.$_scalate_$render(context)
}
