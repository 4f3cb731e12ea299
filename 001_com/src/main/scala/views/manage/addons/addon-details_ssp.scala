/*
 * Renders the add-on details page from request attributes. It stores the page's module name and
 * title as attributes instead of writing them to the output. It then includes the flash-messages
 * template and writes the pre-built addOnDetails HTML. The class lets the template engine create
 * an instance and hands each render call to the object.
 */
package views.manage.addons

import org.fusesource.scalate.RenderContext

object $_scalate_$addon$dashdetails_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context = $_scalate_$_context.attribute[RenderContext]("context")
    import context._
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val addOnDetails = $_scalate_$_context.attribute[String]("addOnDetails")
    val resourceBase = $_scalate_$_context.attribute[String]("resourceBase")
    val localResourceBase = $_scalate_$_context.attribute[String]("localResourceBase")
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("modules") = capture {
      $_scalate_$_context << "manage-addon-details"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    Add-on Details\n"
    }
    $_scalate_$_context << "\n"
    render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n"
    // unescape stops <<< from escaping, so addOnDetails must already be finished HTML; any markup
    // in it reaches the page unchanged.
    $_scalate_$_context <<< unescape(addOnDetails)
    $_scalate_$_context << "\n"
  }
}

class $_scalate_$addon$dashdetails_ssp extends org.fusesource.scalate.Template {
  def render(context: RenderContext): Unit = {
    $_scalate_$addon$dashdetails_ssp.$_scalate_$render(context)
  }
}
