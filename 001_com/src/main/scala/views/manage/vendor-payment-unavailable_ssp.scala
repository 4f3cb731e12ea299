/*
 * Renders the payment-details page shown when payment details cannot be edited for a vendor. The
 * title ends in the vendor name, and the head attribute links admin.css under resourceBase. The
 * body is only the editVendorPaymentDetailsUnavailable markup, written unescaped inside a
 * one-column container, with no flash messages or modules value.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }
import com.atlassian.marketplace.http.rest.representations.VendorRep

object $_scalate_$vendor$dashpayment$dashunavailable_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val vendor: VendorRep = $_scalate_$_context.attribute("vendor")
    val editVendorPaymentDetailsUnavailable: String = $_scalate_$_context.attribute("editVendorPaymentDetailsUnavailable")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    Manage Vendor Payment Details - ";
      $_scalate_$_context <<< (vendor.name);
      $_scalate_$_context << "\n"
    }
    $_scalate_$_context.attributes("head") = capture {
      $_scalate_$_context << "\n    <link rel=\"stylesheet\" type=\"text/css\" href=\"";
      $_scalate_$_context <<< (resourceBase);
      $_scalate_$_context << "/css/admin.css\">\n"
    }
    $_scalate_$_context << "<div class=\"container_16 oneCol\">\n    ";
    // Unlike the other containers, there is no grid div here. The fragment sits directly in the
    // container and supplies its own inner layout.
    $_scalate_$_context <<< (unescape(editVendorPaymentDetailsUnavailable));
    $_scalate_$_context << "\n</div>\n";
  }
}

class $_scalate_$vendor$dashpayment$dashunavailable_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$vendor$dashpayment$dashunavailable_ssp.$_scalate_$render(context)
}
