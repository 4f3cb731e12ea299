/*
 * Renders the pricing page for an add-on whose pricing cannot be shown. The add-on name goes into
 * the title attribute, and a stylesheet link built from resourceBase goes into the head attribute.
 * Then the pricingUnavailable HTML is written unescaped. It sets no modules attribute and includes
 * no flash messages.
 */
package views.manage.addons

import org.fusesource.scalate.RenderContext

object $_scalate_$pricing$dashunavailable_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context = $_scalate_$_context.attribute[RenderContext]("context")
    import context._
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val addonName = $_scalate_$_context.attribute[String]("addonName")
    val pricingUnavailable = $_scalate_$_context.attribute[String]("pricingUnavailable")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    // The title is the escaped add-on name followed by " - Pricing"; an addonName of Foo gives "\n
    // Foo - Pricing\n".
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    "
      $_scalate_$_context <<< addonName
      $_scalate_$_context << " - Pricing\n"
    }
    // The link is captured into head rather than written to the body. With resourceBase "/static"
    // the href becomes "/static/css/pricing.css".
    $_scalate_$_context.attributes("head") = capture {
      $_scalate_$_context << "\n    <link rel=\"stylesheet\" type=\"text/css\" href=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/css/pricing.css\">\n"
    }
    $_scalate_$_context << "\n"
    // The fragment is written raw.
    $_scalate_$_context <<< unescape(pricingUnavailable)
    $_scalate_$_context << "\n"
  }
}

class $_scalate_$pricing$dashunavailable_ssp extends org.fusesource.scalate.Template {
  def render(context: RenderContext): Unit = {
    $_scalate_$pricing$dashunavailable_ssp.$_scalate_$render(context)
  }
}
