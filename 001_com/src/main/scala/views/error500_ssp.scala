/*
 * Renders the server error page. It captures a page title and a style block into the title and
 * head attributes, then writes fixed markup with the error value placed inside the error-log
 * element. The class only forwards Template rendering to the object.
 */
package views

import org.fusesource.scalate.{ RenderContext, Template }

object $_scalate_$error500_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    // Both attributes are read before any output is written, so the caller must set them before
    // rendering.
    val error: Throwable = $_scalate_$_context.attribute("error")

    $_scalate_$_context << "\n"

    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Server Error\n"
    }

    // hides the log-in link in the page header
    $_scalate_$_context.attributes("head") = context.capture {
      $_scalate_$_context << "\n<style type=\"text/css\">\n    #container > header #log-in {\n        display: none;\n    }\n</style>\n"
    }
    $_scalate_$_context << "<div id=\"page\">\n    <div class=\"container_16 oneCol\">\n        <div class=\"grid_10\" id=\"main\">\n            <div class=\"module\">\n                <div class=\"top\">\n                    <h2>Server Error</h2>\n                </div>\n                <div class=\"inner pagenotfound\">\n                    <h1>Error 500.</h1>\n                    <p class=\"info\">\n                        Sorry, something seems to have gone wrong. Try reloading the page or come back later. <br>\n                        <br>\n                        If you continue to have problems, <a id=\"reportbug-link\">please report how you came to receive this error</a> and we will do our best to fix it ASAP.<br>\n                        <br>\n                    </p>\n                    <div id=\"error-log\">";
    // The Throwable is written with the escaping operator, so its string form appears as plain
    // text inside the error-log element.
    $_scalate_$_context <<< ( error )
    $_scalate_$_context << "</div>\n                </div>\n                <div class=\"bottom\">\n                </div>\n            </div>\n        </div>\n    </div>\n</div>";
  }
}

class $_scalate_$error500_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$error500_ssp.$_scalate_$render(context)
}
