/*
 * Renders the admin page for managing marketing labels; the class forwards to the object's render.
 * It captures a module name and title into context attributes. It then writes the flash messages
 * before the layout markup, followed by the manageLabels HTML unescaped and the admin sidebar.
 */
package views.admin

object $_scalate_$marketing$dashlabels_ssp {

  def $_scalate_$render($_scalate_$_context: org.fusesource.scalate.RenderContext) {
    val context = $_scalate_$_context.attribute[org.fusesource.scalate.RenderContext]("context")
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val manageLabels = $_scalate_$_context.attribute[String]("manageLabels")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("modules") = context.capture {
      $_scalate_$_context << "manage-marketing-labels"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Manage Marketing Labels\n"
    }
    $_scalate_$_context << "\n"
    // Flash messages are rendered here, before the container div. The applications and
    // flagged-review pages instead render them inside the module's inner div.
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n<div class=\"container_16 twoCol\">\n    <div class=\"grid_9\" id=\"main\">\n\n        <div class=\"module\">\n            <div class=\"top\">\n                <h2>Manage Marketing Labels</h2>\n            </div>\n            <div class=\"inner\">\n                "
    // manageLabels is written raw, so it must already be HTML.
    context.unescape(manageLabels)
    $_scalate_$_context <<< ()
    $_scalate_$_context << "\n            </div>\n            <div class=\"bottom\">\n            </div>\n        </div>\n    </div>\n    <div class=\"grid_5 sidebar\">\n        "
    context.render("/layouts/adminSidebar.ssp")
    $_scalate_$_context << "    </div>\n</div>\n"
  }
}
class $_scalate_$marketing$dashlabels_ssp extends org.fusesource.scalate.Template {
  def render(context: org.fusesource.scalate.RenderContext) = $_scalate_$marketing$dashlabels_ssp.$_scalate_$render(context)
}
