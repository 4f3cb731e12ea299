/*
 * Renders the pricing page shown when pricing is not available for an add-on. The title is the
 * plugin name followed by " - Pricing", and the head attribute links two stylesheets under
 * resourceBase. The body is just the pricingUnavailable markup, written unescaped inside an
 * edit-plugin container, with no flash messages and no modules value.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }
import com.atlassian.marketplace.http.rest.representations.PluginRep

object $_scalate_$pricing$dashunavailable_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val plugin: PluginRep = $_scalate_$_context.attribute("plugin")
    val pricingUnavailable: String = $_scalate_$_context.attribute("pricingUnavailable")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    ";
      $_scalate_$_context <<< (plugin.name);
      // Example: a plugin named "Foo" gives the title text "Foo - Pricing", surrounded by the
      // captured newline and indentation.
      $_scalate_$_context << " - Pricing\n"
    }
    $_scalate_$_context.attributes("head") = capture {
      $_scalate_$_context << "\n    <link rel=\"stylesheet\" type=\"text/css\" href=\"";
      $_scalate_$_context <<< (resourceBase);
      $_scalate_$_context << "/css/admin.css\">\n    <link rel=\"stylesheet\" type=\"text/css\" href=\"";
      $_scalate_$_context <<< (resourceBase);
      // Both links share one base: resourceBase "/static" gives "/static/css/admin.css" and
      // "/static/css/pricing.css".
      $_scalate_$_context << "/css/pricing.css\">\n"
    }
    $_scalate_$_context << "\n<div class=\"container_16 oneCol\" id=\"edit-plugin\">\n    ";
    $_scalate_$_context <<< (unescape(pricingUnavailable));
    $_scalate_$_context << "\n</div>\n";
  }
}

class $_scalate_$pricing$dashunavailable_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$pricing$dashunavailable_ssp.$_scalate_$render(context)
}
