/*
 * Renders the admin page for managing applications into the Scalate RenderContext it is given; the
 * class's render forwards to the object's render. That method reads its string attributes and
 * captures a module name and page title into context attributes. It then writes a two-column
 * layout: the flash messages and two HTML fragments in the main column, and the shared admin
 * sidebar template in the other.
 */
package views.admin

object $_scalate_$applications_ssp {

  def $_scalate_$render($_scalate_$_context: org.fusesource.scalate.RenderContext) {
    val context = $_scalate_$_context.attribute[org.fusesource.scalate.RenderContext]("context")
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val applicationList = $_scalate_$_context.attribute[String]("applicationList")
    val manageApplication = $_scalate_$_context.attribute[String]("manageApplication")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    $_scalate_$_context << "\n"
    // capture runs the block against the context and returns what it wrote as a string, so this
    // text goes into the "modules" attribute and not into the page body.
    $_scalate_$_context.attributes("modules") = context.capture {
      $_scalate_$_context << "manage-applications"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Manage Applications\n"
    }
    $_scalate_$_context << "\n<div class=\"container_16 twoCol\">\n    <div class=\"grid_9\" id=\"main\">\n\n        <div class=\"module\">\n            <div class=\"top\">\n                <h2>Manage Applications</h2>\n            </div>\n            <div class=\"inner\">\n                "
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "                "
    // applicationList is written as raw HTML ahead of manageApplication, with no escaping, so both
    // attributes must already hold markup.
    context.unescape(applicationList)
    $_scalate_$_context <<< ()
    $_scalate_$_context << "\n\n                "
    context.unescape(manageApplication)
    $_scalate_$_context <<< ()
    $_scalate_$_context << "\n            </div>\n            <div class=\"bottom\">\n            </div>\n        </div>\n    </div>\n    <div class=\"grid_5 sidebar\">\n        "
    context.render("/layouts/adminSidebar.ssp")
    $_scalate_$_context << "    </div>\n</div>\n"
  }
}
class $_scalate_$applications_ssp extends org.fusesource.scalate.Template {
  def render(context: org.fusesource.scalate.RenderContext) = $_scalate_$applications_ssp.$_scalate_$render(context)
}
