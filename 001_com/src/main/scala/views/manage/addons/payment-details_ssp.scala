/*
 * Renders the vendor's payment-details management page. The modules and title attributes are
 * captured rather than output. The flash messages come next, and then the pre-built paymentDetails
 * HTML is written unescaped. The title depends on vendor, so a vendor attribute must be present
 * for the render to produce its name.
 */
package views.manage.addons

import com.atlassian.marketplace.http.rest.representations.VendorRep
import org.fusesource.scalate.RenderContext

object $_scalate_$payment$dashdetails_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context = $_scalate_$_context.attribute[RenderContext]("context")
    import context._
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val vendor = $_scalate_$_context.attribute[VendorRep]("vendor")
    val paymentDetails = $_scalate_$_context.attribute[String]("paymentDetails")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("modules") = capture {
      $_scalate_$_context << "manage-addon-payment-details"
    }
    $_scalate_$_context << "\n"
    // vendor.name is escaped by <<<, unlike the body fragment. For a vendor named Example Tools
    // the title reads "Manage Payment Details - Example Tools" between newline padding.
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    Manage Payment Details - "
      $_scalate_$_context <<< vendor.name
      $_scalate_$_context << "\n"
    }
    $_scalate_$_context << "\n"
    // The flash messages are rendered inline at this point, so they appear above the
    // payment-details content.
    render("/views/flash-messages.ssp")
    $_scalate_$_context << "        \n"
    // paymentDetails is emitted without escaping.
    $_scalate_$_context <<< unescape(paymentDetails)
    $_scalate_$_context << "\n"
  }
}

class $_scalate_$payment$dashdetails_ssp extends org.fusesource.scalate.Template {
  def render(context: RenderContext): Unit = {
    $_scalate_$payment$dashdetails_ssp.$_scalate_$render(context)
  }
}
