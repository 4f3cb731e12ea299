/*
 * Renders a vendor details page from request attributes: the vendor object, a resource base URL
 * and five pre-rendered HTML fragments. The modules name, page title and a stylesheet link are
 * captured into attributes rather than written to the body. The body is a main column followed by
 * an aside.
 */
package views.vendor

import com.atlassian.marketplace.http.rest.representations.VendorRep
import org.fusesource.scalate.RenderContext

object DetailsSspModule{
  def scalateRender(implicit _context: RenderContext): Unit = {
    // capture and unescape are called on this nested context attribute, not on _context.
    val context = _context.attribute[RenderContext]("context")

    _context << "\n"

    _context << "\n"

    _context << "\n"

    _context << "\n"

    val vendor = _context.attribute[VendorRep]("vendor")

    val vendorPluginList = _context.attribute[String]("vendorPluginList")

    val vendorHeader = _context.attribute[String]("vendorHeader")

    val vendorDetails = _context.attribute[String]("vendorDetails")

    val vendorSupport = _context.attribute[String]("vendorSupport")

    val vendorContacts = _context.attribute[String]("vendorContacts")

    val resourceBase = _context.attribute[String]("resourceBase")

    _context << "\n"

    // Output written inside a capture block becomes the stored string, so it stays out of the page
    // body.
    _context.attributes("modules") = context.capture {
      _context << "vendor-details"
    }

    _context << "\n"

    _context.attributes("title") = context.capture {
      _context << "\n  "
      _context <<< (vendor.name)
      _context << "\n"
    }

    _context.attributes("head") = context.capture {
      _context << "\n  <link rel=\"stylesheet\" type=\"text/css\" href=\""
      _context <<< (resourceBase)
      _context << "/css/rating/rating.css\">\n"
    }

    _context << "\n<div id=\"main-content\" role=\"main\" class=\"content\">\n    <div class=\"main\">\n\n            "
    // unescape makes <<< insert each fragment as raw HTML, with the header and plugin list going
    // in the main column.
    _context <<< (context.unescape(vendorHeader))

    _context << "\n\n            "
    _context <<< (context.unescape(vendorPluginList))

    _context << "\n\n    </div>\n    <aside>\n\n            "
    _context <<< (context.unescape(vendorDetails))

    _context << "\n\n            "
    _context <<< (context.unescape(vendorSupport))

    _context << "\n\n            "
    _context <<< (context.unescape(vendorContacts))

    _context << "\n\n    </aside>\n</div>"
  }
}
