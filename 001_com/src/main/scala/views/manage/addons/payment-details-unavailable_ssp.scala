/*
 * Renders a payment-details page for a vendor for the case where details cannot be shown. Only the
 * title attribute is set; no modules attribute is set and no flash messages are included. The
 * prepared paymentDetailsUnavailable HTML is then written unescaped.
 */
package views.manage.addons

import com.atlassian.marketplace.http.rest.representations.VendorRep
import org.fusesource.scalate.RenderContext

object $_scalate_$payment$dashdetails$dashunavailable_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context = $_scalate_$_context.attribute[RenderContext]("context")
    import context._
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val vendor = $_scalate_$_context.attribute[VendorRep]("vendor")
    val paymentDetailsUnavailable = $_scalate_$_context.attribute[String]("paymentDetailsUnavailable")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    // The title mixes fixed text with the vendor's name written through <<<, which escapes it. A
    // vendor named Example Tools gives "\n    Manage Payment Details - Example Tools\n".
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    Manage Payment Details - "
      $_scalate_$_context <<< vendor.name
      $_scalate_$_context << "\n"
    }
    $_scalate_$_context << "\n"
    // The fragment bypasses escaping and must already be HTML.
    $_scalate_$_context <<< unescape(paymentDetailsUnavailable)
    $_scalate_$_context << "\n"
  }
}

class $_scalate_$payment$dashdetails$dashunavailable_ssp extends org.fusesource.scalate.Template {
  def render(context: RenderContext): Unit = {
    $_scalate_$payment$dashdetails$dashunavailable_ssp.$_scalate_$render(context)
  }
}
