/*
 * Renders the "List an Add-on" page. It sets the modules and title attributes through capture,
 * includes the flash messages, then writes the basicInfo HTML fragment unescaped.
 */
package views.manage.addons

import org.fusesource.scalate.RenderContext

object $_scalate_$basic$dashinfo_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context = $_scalate_$_context.attribute[RenderContext]("context")
    import context._
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val basicInfo = $_scalate_$_context.attribute[String]("basicInfo")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    $_scalate_$_context << "\n"
    // capture sends its body into a string rather than the output, so "manage-addon-basic-info"
    // appears only in the modules attribute.
    $_scalate_$_context.attributes("modules") = capture {
      $_scalate_$_context << "manage-addon-basic-info"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    List an Add-on\n"
    }
    $_scalate_$_context << "\n"
    render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n"
    // The fragment is written raw and is the last thing emitted; no trailing newline follows.
    $_scalate_$_context <<< unescape(basicInfo)
  }
}

class $_scalate_$basic$dashinfo_ssp extends org.fusesource.scalate.Template {
  def render(context: RenderContext): Unit = {
    $_scalate_$basic$dashinfo_ssp.$_scalate_$render(context)
  }
}
