/*
 * Renders the advanced search page and passes a module name and a page title to the layout through
 * context attributes. Most inputs are prebuilt HTML fragments written through unescape so their
 * markup survives, while the raw query text is escaped in the title. The results list appears only
 * once a search has run.
 */
package views.search

import org.fusesource.scalate._

object $_scalate_$advanced_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    // The nested context is imported so that helpers such as capture and unescape are in scope.
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val pluginList: String = $_scalate_$_context.attribute("pluginList")
    val searchResultsHeader: String = $_scalate_$_context.attribute("searchResultsHeader")
    val advancedSearchForm: String = $_scalate_$_context.attribute("advancedSearchForm")
    val searchExecuted: Option[Any] = $_scalate_$_context.attribute("searchExecuted")
    val queryString: Option[String] = $_scalate_$_context.attribute("queryString")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    val popularSearches: String = $_scalate_$_context.attribute("popularSearches")

    $_scalate_$_context << "\n"
    // captured output becomes the layout's attribute
    $_scalate_$_context.attributes("modules") = context.capture {
      $_scalate_$_context << "advanced-search"
    }
    $_scalate_$_context << "\n"
    // capture returns the block's output as a string instead of writing it into the page body.
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    "
      // An empty query gives the plain heading, while the query foo gives Advanced Search Results
      // For "foo".
      if (queryString.isEmpty) {
        $_scalate_$_context << "\n        Advanced Search\n    "
      } else {
        $_scalate_$_context << "\n        Advanced Search Results For \""
        // <<< escapes the user's text, and get is reached only when the Option holds a value.
        $_scalate_$_context <<< (queryString.get)
        $_scalate_$_context << "\"\n    "
      }
    }
    $_scalate_$_context << "\n<div class=\"main\">\n    "

    // unescape keeps <<< from escaping this ready-made HTML.
    $_scalate_$_context <<< (context.unescape(searchResultsHeader))
    $_scalate_$_context << "\n\n    "

    $_scalate_$_context <<< (context.unescape(advancedSearchForm))
    $_scalate_$_context << "\n\n    "

    // The plugin results are emitted only when searchExecuted holds a value, and that value is
    // never read.
    if (!searchExecuted.isEmpty) {
      $_scalate_$_context << "\n        "
      $_scalate_$_context <<< (context.unescape(pluginList))
      $_scalate_$_context << "\n    "
    }
    $_scalate_$_context << "</div>\n\n<aside>\n    <section id=\"popular-search\" class=\"content-box\">\n        "

    $_scalate_$_context <<< (context.unescape(popularSearches))
    $_scalate_$_context << "\n    </section>\n</aside>\n"
  }
}

class $_scalate_$advanced_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$advanced_ssp.$_scalate_$render(context)
}
