/*
 * Renders the admin page for managing labels; the class forwards to the object's render. It
 * captures the title into a context attribute, writes the manageLabels markup unescaped in the
 * main column and renders the admin sidebar. Last, it captures three script tags into the
 * "scripts" attribute. Those scripts load from paths under resourceBase: a Soy utility library, a
 * label template script and the page's own script.
 */
package views.admin

object $_scalate_$labels_ssp {

  def $_scalate_$render($_scalate_$_context: org.fusesource.scalate.RenderContext) {
    val context = $_scalate_$_context.attribute[org.fusesource.scalate.RenderContext]("context")
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val manageLabels = $_scalate_$_context.attribute[String]("manageLabels")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Manage Labels\n"
    }
    $_scalate_$_context << "\n<div class=\"container_16 twoCol\">\n    <div class=\"grid_9\" id=\"main\">\n\n        <div class=\"module\">\n            <div class=\"top\">\n                <h2>Manage Labels</h2>\n            </div>\n            <div class=\"inner\">\n                "
    context.unescape(manageLabels)
    $_scalate_$_context <<< ()
    $_scalate_$_context << "\n            </div>\n            <div class=\"bottom\">\n            </div>\n        </div>\n    </div>\n    <div class=\"grid_5 sidebar\">\n        "
    context.render("/layouts/adminSidebar.ssp")
    $_scalate_$_context << "    </div>\n</div>\n\n"
    // capture returns the text rather than writing it, so placing this block after the body adds
    // nothing to the page output. The tags exist only in the "scripts" attribute.
    $_scalate_$_context.attributes("scripts") = context.capture {
      $_scalate_$_context << "\n    <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< (resourceBase)
      $_scalate_$_context << "/js/lib/soy/soyutils.js\"></script>\n    <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< (resourceBase)
      $_scalate_$_context << "/js/layouts/admin/manageLabels.soy.js\"></script>\n    <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< (resourceBase)
      $_scalate_$_context << "/js/amkt/admin/manage-labels.js\"></script>\n"
    }
  }
}
class $_scalate_$labels_ssp extends org.fusesource.scalate.Template {
  def render(context: org.fusesource.scalate.RenderContext) = $_scalate_$labels_ssp.$_scalate_$render(context)
}
