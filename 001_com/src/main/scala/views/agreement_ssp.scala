/*
 * Renders the publisher agreement page. It reads the render context and the agreement markup from
 * the attributes, stores a captured page title, and writes the container markup. Inside the
 * container it renders the shared flash-message template and then the agreement text. The class
 * only forwards Template rendering to the object.
 */
package views

import org.fusesource.scalate.{ RenderContext, Template }

object $_scalate_$agreement_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    val vendorMarketplaceAgreement: String = $_scalate_$_context.attribute("vendorMarketplaceAgreement")

    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Atlassian Marketplace Publisher Agreement\n"
    }
    $_scalate_$_context << "<div class=\"container_16 oneCol\">\n    <div class=\"grid_16\" id=\"main\">\n        <div class=\"module\">\n            <div class=\"top\">\n                <h2>Atlassian Marketplace Publisher Agreement</h2>\n            </div>\n            <div class=\"inner\">\n                ";
    // Renders the flash-message template into the same output, so any errors or notices appear
    // above the agreement text.
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "                ";
    // the agreement text is stored as markup and written without escaping
    $_scalate_$_context <<< ( context.unescape(vendorMarketplaceAgreement) )
    $_scalate_$_context << "\n            </div>\n            <div class=\"bottom\">\n            </div>\n        </div>\n    </div>\n</div>\n";
  }
}

class $_scalate_$agreement_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$agreement_ssp.$_scalate_$render(context)
}
