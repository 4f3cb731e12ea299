/*
 * Renders the add-on categories page: it sets the layout's module and title, renders the shared
 * flash-messages template inline, and then writes the prebuilt categories HTML without escaping
 * it.
 */
package views.search

import org.fusesource.scalate._

object $_scalate_$categories_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    val categories: String = $_scalate_$_context.attribute("categories")

    $_scalate_$_context << "\n"
    // captured output becomes the layout's attribute
    $_scalate_$_context.attributes("modules") = context.capture {
      $_scalate_$_context << "categories"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Add-on Categories\n"
    }
    $_scalate_$_context << "\n"

    // Rendering the messages here places them above the category list in the output.
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n"

    // unescape keeps this HTML fragment from being escaped by <<<.
    $_scalate_$_context <<< (context.unescape(categories))
  }
}

class $_scalate_$categories_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$categories_ssp.$_scalate_$render(context)
}
