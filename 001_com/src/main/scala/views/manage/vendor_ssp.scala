/*
 * Renders a vendor's management page in two columns. It sets 'manage-vendor' as the modules value,
 * a title ending in the vendor name, and a head attribute with an admin.css link. The main grid_9
 * column holds the flash messages and the manageVendor markup. The grid_5 sidebar stacks the logo,
 * icon and contacts fragments. Every fragment is written unescaped, in the order of the writes
 * below.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }
import com.atlassian.marketplace.http.rest.representations.VendorRep

object $_scalate_$vendor_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val vendor: VendorRep = $_scalate_$_context.attribute("vendor")
    val manageVendor: String = $_scalate_$_context.attribute("manageVendor")
    val manageVendorContacts: String = $_scalate_$_context.attribute("manageVendorContacts")
    val manageVendorLogo: String = $_scalate_$_context.attribute("manageVendorLogo")
    val manageIcon: String = $_scalate_$_context.attribute("manageIcon")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("modules") = capture { $_scalate_$_context << "manage-vendor" }
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    Manage Vendor - ";
      $_scalate_$_context <<< (vendor.name);
      $_scalate_$_context << "\n"
    }
    $_scalate_$_context.attributes("head") = capture {
      $_scalate_$_context << "\n    <link rel=\"stylesheet\" type=\"text/css\" href=\"";
      $_scalate_$_context <<< (resourceBase);
      $_scalate_$_context << "/css/admin.css\">\n"
    }
    // The twoCol container holds both grids. Flash messages render at the top of the main column,
    // not above the whole page.
    $_scalate_$_context << "<div class=\"container_16 twoCol\">\n    <div class=\"grid_9\" id=\"main\">\n        ";
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "        \n        ";
    $_scalate_$_context <<< (unescape(manageVendor));
    // Closing the main div here is what moves the remaining fragments into the sidebar.
    $_scalate_$_context << "\n    </div>\n    <div class=\"grid_5 sidebar\">\n        ";
    $_scalate_$_context <<< (unescape(manageVendorLogo));
    $_scalate_$_context << "\n        ";
    $_scalate_$_context <<< (unescape(manageIcon));
    $_scalate_$_context << "\n        ";
    // The contacts fragment comes last in the sidebar, after the logo and the icon.
    $_scalate_$_context <<< (unescape(manageVendorContacts));
    $_scalate_$_context << "\n    </div>\n</div>";
  }
}

class $_scalate_$vendor_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$vendor_ssp.$_scalate_$render(context)
}
