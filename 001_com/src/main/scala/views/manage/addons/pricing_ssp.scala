/*
 * Renders an add-on's pricing management page. Through capture it stores the module name, a title
 * built from addonName, and a head stylesheet link based on resourceBase. It then includes the
 * flash messages and writes the pricing HTML unescaped. This is the same layout as the
 * pricing-unavailable page, plus the modules attribute and the flash messages.
 */
package views.manage.addons

import org.fusesource.scalate.RenderContext

object $_scalate_$pricing_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context = $_scalate_$_context.attribute[RenderContext]("context")
    import context._
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val addonName = $_scalate_$_context.attribute[String]("addonName")
    val pricing = $_scalate_$_context.attribute[String]("pricing")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    $_scalate_$_context << "\n"
    // The module name is kept in the modules attribute; nothing is written to the body here.
    $_scalate_$_context.attributes("modules") = capture {
      $_scalate_$_context << "manage-addon-pricing"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    "
      $_scalate_$_context <<< addonName
      $_scalate_$_context << " - Pricing\n"
    }
    // With resourceBase "/static" the captured head holds a link to "/static/css/pricing.css".
    // resourceBase passes through <<<, so it is escaped like other values.
    $_scalate_$_context.attributes("head") = capture {
      $_scalate_$_context << "\n    <link rel=\"stylesheet\" type=\"text/css\" href=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/css/pricing.css\">\n"
    }
    $_scalate_$_context << "\n"
    // The flash messages sit between the captured attributes and the body, so they render above
    // the pricing content.
    render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n"
    // The pricing fragment bypasses escaping.
    $_scalate_$_context <<< unescape(pricing)
    $_scalate_$_context << "\n"
  }
}

class $_scalate_$pricing_ssp extends org.fusesource.scalate.Template {
  def render(context: RenderContext): Unit = {
    $_scalate_$pricing_ssp.$_scalate_$render(context)
  }
}
