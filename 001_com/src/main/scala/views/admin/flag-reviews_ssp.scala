/*
 * Renders the admin page listing flagged reviews for moderation; the class forwards to the
 * object's render. It captures a module name and title into context attributes. It then writes the
 * flash messages and the flaggedReviews markup in the main column, and renders the admin sidebar
 * template last.
 */
package views.admin

object $_scalate_$flag$dashreviews_ssp {

  def $_scalate_$render($_scalate_$_context: org.fusesource.scalate.RenderContext) {
    val context = $_scalate_$_context.attribute[org.fusesource.scalate.RenderContext]("context")
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val flaggedReviews = $_scalate_$_context.attribute[String]("flaggedReviews")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    $_scalate_$_context << "\n"
    // The module name goes into the "modules" attribute instead of being written, so nothing
    // appears in the body for it.
    $_scalate_$_context.attributes("modules") = context.capture {
      $_scalate_$_context << "manage-flagged-reviews"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n  Flagged Reviews\n"
    }
    $_scalate_$_context << "\n<div class=\"container_16 twoCol\">\n    <div class=\"grid_9\" id=\"main\">\n        <div class=\"module\">\n            <div class=\"top\">\n                <h2>Moderate Reviews</h2>\n            </div>\n            <div class=\"inner\">\n                "
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n                "
    // flaggedReviews is emitted without escaping, so it must already be well-formed HTML.
    context.unescape(flaggedReviews)
    $_scalate_$_context <<< ()
    $_scalate_$_context << "\n            </div>\n            <div class=\"bottom\">\n            </div>\n        </div>\n    </div>\n    <div class=\"grid_5 sidebar\">\n        "
    context.render("/layouts/adminSidebar.ssp")
    $_scalate_$_context << "    </div>\n</div>"
  }
}
class $_scalate_$flag$dashreviews_ssp extends org.fusesource.scalate.Template {
  def render(context: org.fusesource.scalate.RenderContext) = $_scalate_$flag$dashreviews_ssp.$_scalate_$render(context)
}
