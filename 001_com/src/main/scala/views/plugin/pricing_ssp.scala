/*
 * Renders a plugin's pricing page. The module name "plugin-pricing" and a title of "Pricing
 * Details - " plus the plugin name are captured as attributes. The body holds flash messages and
 * the pricingDetails HTML, and the Soy utility, pricing template and pricing script tags are
 * captured as the "scripts" attribute.
 */
package views.plugin

object $_scalate_$pricing_ssp {
  import com.atlassian.marketplace.http.rest.representations.PluginRep

  def $_scalate_$render($_scalate_$_context: _root_.org.fusesource.scalate.RenderContext) {
    val context: _root_.org.fusesource.scalate.RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val plugin: PluginRep = $_scalate_$_context.attribute("plugin")
    val pricingDetails: String = $_scalate_$_context.attribute("pricingDetails")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("modules") = capture {
      $_scalate_$_context << "plugin-pricing"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n  Pricing Details - "
      $_scalate_$_context <<< plugin.name
      $_scalate_$_context << "\n"
    }
    $_scalate_$_context << "\n"
    render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n"
    // pricingDetails is written unescaped and must already be safe HTML.
    $_scalate_$_context <<< unescape(pricingDetails)
    $_scalate_$_context << "\n\n\n"
    // The tag order makes soyutils.js load before pricingDetails.soy.js and pricing-details.js.
    $_scalate_$_context.attributes("scripts") = capture {
      $_scalate_$_context << "\n    <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/js/lib/soy/soyutils.js\"></script>\n    <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/js/layouts/plugin/pricingDetails.soy.js\"></script>\n    <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/js/pricing-details.js\"></script>\n"
    }
  }
}

class $_scalate_$pricing_ssp extends _root_.org.fusesource.scalate.Template {
  /**
   * Forwards to the object.
   */
  def render(context: _root_.org.fusesource.scalate.RenderContext) = {
    $_scalate_$pricing_ssp.$_scalate_$render(context)
  }
}
