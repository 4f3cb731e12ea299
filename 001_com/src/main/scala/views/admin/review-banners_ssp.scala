/*
 * Renders the admin page listing banners awaiting review; the class forwards to the object's
 * render. It captures a module name and title into context attributes. It then writes the
 * bannersToReview markup unescaped inside the main column and renders the admin sidebar template
 * after it.
 */
package views.admin

object $_scalate_$review$dashbanners_ssp {

  def $_scalate_$render($_scalate_$_context: org.fusesource.scalate.RenderContext) {
    val context = $_scalate_$_context.attribute[org.fusesource.scalate.RenderContext]("context")
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val bannersToReview = $_scalate_$_context.attribute[String]("bannersToReview")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    $_scalate_$_context << "\n"
    // The "review-banners" name is held in the "modules" attribute and is never written into the
    // body.
    $_scalate_$_context.attributes("modules") = context.capture {
      $_scalate_$_context << "review-banners"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Banners to be Reviewed\n"
    }
    $_scalate_$_context << "\n<div class=\"container_16 twoCol\">\n    <div class=\"grid_9\" id=\"main\">\n\n        <div class=\"module\">\n            <div class=\"top\">\n                <h2>Banners to be Reviewed</h2>\n            </div>\n            <div class=\"inner\">\n                "
    // This page renders no flash messages; bannersToReview goes straight into the inner div as raw
    // HTML.
    context.unescape(bannersToReview)
    $_scalate_$_context <<< ()
    $_scalate_$_context << "\n            </div>\n            <div class=\"bottom\">\n            </div>\n        </div>\n    </div>\n    <div class=\"grid_5 sidebar\">\n        "
    context.render("/layouts/adminSidebar.ssp")
    $_scalate_$_context << "    </div>\n</div>"
  }
}
class $_scalate_$review$dashbanners_ssp extends org.fusesource.scalate.Template {
  def render(context: org.fusesource.scalate.RenderContext) = $_scalate_$review$dashbanners_ssp.$_scalate_$render(context)
}
