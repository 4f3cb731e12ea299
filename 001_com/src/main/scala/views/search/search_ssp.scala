/*
 * Renders the basic search page and passes a module name and a page title to the layout through
 * context attributes. The results header, filter form and plugin list are written inside one
 * results-list section, every time and in that order. The popular-searches box follows in an
 * aside. The HTML fragments pass through unescape, and the query text is escaped.
 */
package views.search

import org.fusesource.scalate._

object $_scalate_$search_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val pluginList: String = $_scalate_$_context.attribute("pluginList")
    val searchResultsHeader: String = $_scalate_$_context.attribute("searchResultsHeader")
    val searchFiltersForm: String = $_scalate_$_context.attribute("searchFiltersForm")
    val application: Option[Any] = $_scalate_$_context.attribute("application")
    val queryString: Option[String] = $_scalate_$_context.attribute("queryString")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    val popularSearches: String = $_scalate_$_context.attribute("popularSearches")

    $_scalate_$_context << "\n"
    // captured output becomes the layout's attribute
    $_scalate_$_context.attributes("modules") = context.capture {
      $_scalate_$_context << "search"
    }
    $_scalate_$_context << "\n"
    // The title is captured rather than written, so it reaches the layout and not the body.
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    "
      // With no query the title is Search, while the query foo gives Search results for "foo".
      if (queryString.isEmpty) {
        $_scalate_$_context << "\n        Search\n    "
      } else {
        $_scalate_$_context << "\n        Search results for \""
        // <<< escapes the query, and get runs only on the non-empty branch.
        $_scalate_$_context <<< (queryString.get)
        $_scalate_$_context << "\"\n    "
      }
    }
    $_scalate_$_context << "\n<div class=\"main\">\n<section id=\"results-list\" >\n    "

    $_scalate_$_context <<< (context.unescape(searchResultsHeader))
    $_scalate_$_context << "\n    "

    $_scalate_$_context <<< (context.unescape(searchFiltersForm))
    $_scalate_$_context << "\n    "

    // The plugin list is written whether or not a query was given, unlike the advanced page's
    // conditional list.
    $_scalate_$_context <<< (context.unescape(pluginList))
    $_scalate_$_context << "\n</section>\n</div>\n\n<aside>\n    <section id=\"popular-search\" class=\"content-box\">\n        "

    // The popular searches are a prebuilt fragment, unescaped so that their markup is kept.
    $_scalate_$_context <<< (context.unescape(popularSearches))
    $_scalate_$_context << "\n    </section>\n</aside>\n"
  }
}

class $_scalate_$search_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$search_ssp.$_scalate_$render(context)
}
