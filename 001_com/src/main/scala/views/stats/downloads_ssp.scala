/*
 * Renders the downloaded add-on statistics page into a Scalate RenderContext. It records the
 * module name download-stats and the page title as context attributes, and these two strings are
 * not output. It then writes one fixed block of markup for the page. Nothing in the page varies,
 * because only the context and resourceBase attributes are read.
 */
package views.stats

object $_scalate_$downloads_ssp {
  def $_scalate_$render($_scalate_$_context:org.fusesource.scalate.RenderContext):Unit = {
    val context: org.fusesource.scalate.RenderContext = $_scalate_$_context.attribute("context")
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    var resourceBase: (String) = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context << "\n"
    // capture collects whatever its block writes instead of sending it to the output, and that
    // text becomes the value of the modules attribute.
    $_scalate_$_context.attributes("modules") = context.capture {
      $_scalate_$_context << "download-stats"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Downloaded Add-on Statistics\n"
    }
    // The elements total-downloads and downloads-by-product are written empty, and nothing in this
    // file fills them.
    $_scalate_$_context << "\n<div class=\"container_16 oneCol\">\n    <div class=\"grid_16\">\n        <div class=\"module\">\n\n            <div class=\"top\">\n                <h2>Downloaded Add-on Statistics</h2>\n            </div>\n\n            <div class=\"inner\">\n                <div id=\"download-chart-container\">\n                  <div id=\"total-downloads\"></div>\n\n                  <div id=\"downloads-by-product\"></div>\n                </div>\n            </div>\n\n            <div class=\"bottom\">\n            </div>\n\n        </div>\n    </div>\n</div>\n"
  }
}

class $_scalate_$downloads_ssp extends org.fusesource.scalate.Template {
  def render(context: org.fusesource.scalate.RenderContext) = $_scalate_$downloads_ssp.$_scalate_$render(context)
}
