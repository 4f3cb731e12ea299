/*
 * Renders the pricing page for an add-on. It sets 'manage-pricing' as the modules value, a title
 * of the plugin name followed by " - Pricing", and a head attribute linking admin.css and
 * pricing.css under resourceBase. The body is an edit-plugin container holding the flash messages
 * and then the pricing markup, written unescaped.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }
import com.atlassian.marketplace.http.rest.representations.PluginRep

object $_scalate_$pricing_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val plugin: PluginRep = $_scalate_$_context.attribute("plugin")
    val pricing: String = $_scalate_$_context.attribute("pricing")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("modules") = capture { $_scalate_$_context << "manage-pricing" }
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    ";
      $_scalate_$_context <<< (plugin.name);
      // The plugin name is escaped by <<< when escaping is on. The suffix is written raw.
      $_scalate_$_context << " - Pricing\n"
    }
    $_scalate_$_context.attributes("head") = capture {
      $_scalate_$_context << "\n    <link rel=\"stylesheet\" type=\"text/css\" href=\"";
      $_scalate_$_context <<< (resourceBase);
      $_scalate_$_context << "/css/admin.css\">\n    <link rel=\"stylesheet\" type=\"text/css\" href=\"";
      $_scalate_$_context <<< (resourceBase);
      // Example: resourceBase "/static" yields two links, "/static/css/admin.css" and
      // "/static/css/pricing.css", in that order.
      $_scalate_$_context << "/css/pricing.css\">\n"
    }
    $_scalate_$_context << "\n<div class=\"container_16 oneCol\" id=\"edit-plugin\">\n    <div class=\"grid_16\">\n        ";
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n        ";
    $_scalate_$_context <<< (unescape(pricing));
    $_scalate_$_context << "\n    </div>\n</div>";
  }
}

class $_scalate_$pricing_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$pricing_ssp.$_scalate_$render(context)
}
