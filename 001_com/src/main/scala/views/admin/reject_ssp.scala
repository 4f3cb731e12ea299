/*
 * Renders a rejection page for a named object, with a rich-text editor for the rejection text. The
 * class forwards to the object's render. That method captures a title and a scripts block into
 * context attributes. It then writes a heading and the prepared rejectionForm HTML, with the admin
 * sidebar beside it.
 */
package views.admin

object $_scalate_$reject_ssp {

  def $_scalate_$render($_scalate_$_context: org.fusesource.scalate.RenderContext) {
    val context = $_scalate_$_context.attribute[org.fusesource.scalate.RenderContext]("context")
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val objName = $_scalate_$_context.attribute[String]("objName")
    val rejType = $_scalate_$_context.attribute[String]("rejType")
    val rejectionForm = $_scalate_$_context.attribute[String]("rejectionForm")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    val localResourceBase = $_scalate_$_context.attribute[String]("localResourceBase")
    // With rejType "Plugin" and objName "Foo", the title text is "Reject Plugin - Foo", surrounded
    // by the template's newlines and spaces. Both values are written with <<<, not raw.
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Reject "
      $_scalate_$_context <<< (rejType)
      $_scalate_$_context << " - "
      $_scalate_$_context <<< (objName)
      $_scalate_$_context << "\n"
    }
    // The editor script loads from localResourceBase, not resourceBase. Its init call attaches
    // only to textareas with the mceEditor class, so the form's textarea needs that class to get
    // the toolbar.
    $_scalate_$_context.attributes("scripts") = context.capture {
      $_scalate_$_context << "\n  <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< (localResourceBase)
      $_scalate_$_context << "/js/lib/tiny_mce/tiny_mce.js\"></script>\n  <script type=\"text/javascript\">\n      tinyMCE.init({\n          mode : \"specific_textareas\",\n          editor_selector : \"mceEditor\",\n          width : \"580\",\n          height: \"250\",\n          theme : \"advanced\",\n          theme_advanced_buttons1: \"bold,italic,underline,strikethrough,separator,undo,redo,separator,bullist,numlist,separator,link,unlink\",\n          theme_advanced_buttons2: \"\",\n          theme_advanced_buttons3: \"\"\n      });\n  </script>\n"
    }
    $_scalate_$_context << "\n<div class=\"container_16 twoCol\">\n    <div class=\"grid_9\" id=\"main\">\n\n        <div class=\"module\">\n            <div class=\"top\">\n                <h2>"
    // The heading reads, for example, "Foo > Reject Plugin"; the ">" comes from the template text.
    $_scalate_$_context <<< (objName)
    $_scalate_$_context << " > Reject "
    $_scalate_$_context <<< (rejType)
    $_scalate_$_context << "</h2>\n            </div>\n            <div class=\"inner\">\n                "
    context.unescape(rejectionForm)
    $_scalate_$_context <<< ()
    $_scalate_$_context << "\n            </div>\n            <div class=\"bottom\">\n            </div>\n        </div>\n    </div>\n    <div class=\"grid_5 sidebar\">\n        "
    context.render("/layouts/adminSidebar.ssp")
    $_scalate_$_context << "    </div>\n</div>\n"
  }
}
class $_scalate_$reject_ssp extends org.fusesource.scalate.Template {
  def render(context: org.fusesource.scalate.RenderContext) = $_scalate_$reject_ssp.$_scalate_$render(context)
}
