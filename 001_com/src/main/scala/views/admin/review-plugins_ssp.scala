/*
 * Renders the admin page of add-ons awaiting review, grouped into three sections by the approval
 * they need. The class forwards to the object's render, which captures the title. It then writes a
 * page-level h1, the flash messages and three headed HTML fragments, followed by the admin sidebar
 * template.
 */
package views.admin

object $_scalate_$review$dashplugins_ssp {

  def $_scalate_$render($_scalate_$_context: org.fusesource.scalate.RenderContext) {
    val context = $_scalate_$_context.attribute[org.fusesource.scalate.RenderContext]("context")
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val pluginsToReviewMarketplace = $_scalate_$_context.attribute[String]("pluginsToReviewMarketplace")
    val pluginsToReviewMarketplaceAndPlugin = $_scalate_$_context.attribute[String]("pluginsToReviewMarketplaceAndPlugin")
    val pluginsToReviewPlugin = $_scalate_$_context.attribute[String]("pluginsToReviewPlugin")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Add-ons to be Reviewed\n"
    }
    // Unlike the other admin pages, the heading here is an h1 outside the container, and the
    // module has no top or bottom div.
    $_scalate_$_context << "\n<h1>Add-ons to be Reviewed</h1>\n\n<div class=\"container_16 twoCol\">\n    <div class=\"grid_9\" id=\"main\">\n\n        "
    context.render("/views/flash-messages.ssp")
    // The fragments are written in a different order from the one in which they were read: the
    // first-approval-only list, then the plugin-only list, then the combined list. Each h3 is
    // paired with its fragment only by this sequence.
    $_scalate_$_context << "\n        <div class=\"module\">\n            <div class=\"inner\">\n                <h3>Marketplace Approval only</h3>\n                "
    context.unescape(pluginsToReviewMarketplace)
    $_scalate_$_context <<< ()
    $_scalate_$_context << "\n\n                <h3>Plugin Approval only</h3>\n                "
    context.unescape(pluginsToReviewPlugin)
    $_scalate_$_context <<< ()
    $_scalate_$_context << "\n\n                <h3>Marketplace and Plugin Approval</h3>\n                "
    context.unescape(pluginsToReviewMarketplaceAndPlugin)
    $_scalate_$_context <<< ()
    $_scalate_$_context << "\n            </div>\n        </div>\n    </div>\n    <div class=\"grid_5 sidebar\">\n        "
    context.render("/layouts/adminSidebar.ssp")
    $_scalate_$_context << "    </div>\n</div>"
  }
}
class $_scalate_$review$dashplugins_ssp extends org.fusesource.scalate.Template {
  def render(context: org.fusesource.scalate.RenderContext) = $_scalate_$review$dashplugins_ssp.$_scalate_$render(context)
}
