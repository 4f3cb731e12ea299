/*
 * Renders the vendor payment details page. It sets 'manage-vendor-payment-details' as the modules
 * value, a title ending in the vendor name, and a head attribute with an admin.css link under
 * resourceBase. The body is a container whose grid div has id "main", holding the flash messages
 * followed by the editVendorPaymentDetails markup, written unescaped.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }
import com.atlassian.marketplace.http.rest.representations.VendorRep

object $_scalate_$vendor$dashpayment_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val vendor: VendorRep = $_scalate_$_context.attribute("vendor")
    val editVendorPaymentDetails: String = $_scalate_$_context.attribute("editVendorPaymentDetails")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("modules") = capture { $_scalate_$_context << "manage-vendor-payment-details" }
    $_scalate_$_context << "\n";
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
    $_scalate_$_context << "<div class=\"container_16 oneCol\">\n    <div class=\"grid_16\" id=\"main\">\n        ";
    context.render("/views/flash-messages.ssp")
    // Trailing spaces and a newline separate the flash messages from the form; they affect only
    // whitespace.
    $_scalate_$_context << "        \n        ";
    // Raw output, so the fragment must already be valid HTML.
    $_scalate_$_context <<< (unescape(editVendorPaymentDetails));
    $_scalate_$_context << "\n    </div>\n</div>\n";
  }
}

class $_scalate_$vendor$dashpayment_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$vendor$dashpayment_ssp.$_scalate_$render(context)
}
