/*
 * Renders the version details page. It sets a title and includes the flash messages. It writes the
 * manageVersion HTML unescaped, then captures a block of script tags into the scripts attribute
 * instead of the body. The scripts load a rich-text editor from localResourceBase and several page
 * scripts from resourceBase. They run in the order listed, so the editor library comes before its
 * init call.
 */
package views.manage.addons

import org.fusesource.scalate.RenderContext

object $_scalate_$version$dashdetails_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context = $_scalate_$_context.attribute[RenderContext]("context")
    import context._
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val manageVersion = $_scalate_$_context.attribute[String]("manageVersion")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    val localResourceBase = $_scalate_$_context.attribute[String]("localResourceBase")
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    Version Details\n"
    }
    $_scalate_$_context << "\n"
    // The flash messages are rendered before the version form so they appear above it.
    render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n"
    // manageVersion is written raw; the editor setup below only affects textareas in this fragment
    // that carry the mceEditor class.
    $_scalate_$_context <<< unescape(manageVersion)
    $_scalate_$_context << "\n\n"
    // The scripts are captured after the body is written, but they end up in the scripts
    // attribute, not in the page output at this point.
    $_scalate_$_context.attributes("scripts") = capture {
      $_scalate_$_context << "\n    <script type=\"text/javascript\" src=\""
      // Only the editor library is loaded from localResourceBase; every other script below uses
      // resourceBase.
      $_scalate_$_context <<< localResourceBase
      // tiny_mce.js must load before the inline init that calls tinyMCE. The init turns only
      // textareas with class mceEditor into 430 by 200 editors. It gives them a single toolbar row
      // with undo, redo, list and link buttons; the second and third rows are set to empty
      // strings.
      $_scalate_$_context << "/js/lib/tiny_mce/tiny_mce.js\"></script>\n    <script type=\"text/javascript\">\n        tinyMCE.init({\n            mode : \"specific_textareas\",\n            editor_selector : \"mceEditor\",\n            width : \"430\",\n            height: \"200\",\n            theme : \"advanced\",\n            theme_advanced_buttons1: \"undo,redo,separator,bullist,numlist,separator,link,unlink\",\n            theme_advanced_buttons2: \"\",\n            theme_advanced_buttons3: \"\"\n        });\n    </script>\n    <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< resourceBase
      // soyutils.js is listed ahead of version.soy.js, and forms.js ahead of manage-version.js, so
      // each loads before the script that follows it.
      $_scalate_$_context << "/js/lib/soy/soyutils.js\"></script>\n    <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/js/layouts/manage/version.soy.js\"></script>\n    <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/js/amkt/forms.js\"></script>\n    <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/js/amkt/admin/manage-version.js\"></script>\n"
    }
  }
}

/**
 * The engine creates this class; each render call goes to the object's method with the same
 * context.
 */
class $_scalate_$version$dashdetails_ssp extends org.fusesource.scalate.Template {
  def render(context: RenderContext): Unit = {
    $_scalate_$version$dashdetails_ssp.$_scalate_$render(context)
  }
}
