/*
 * Renders the available add-ons statistics page into a Scalate RenderContext. It follows the same
 * steps as the downloads page: the modules attribute is set to available-addon-stats, and the
 * title attribute is set to a captured heading. Then a fixed block of markup is written. It reads
 * only the context and resourceBase attributes, so every render writes the same markup.
 */
package views.stats

object $_scalate_$plugins_ssp {
  def $_scalate_$render($_scalate_$_context:org.fusesource.scalate.RenderContext):Unit = {
    val context: org.fusesource.scalate.RenderContext = $_scalate_$_context.attribute("context")
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    var resourceBase: (String) = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context << "\n"
    // The captured text is stored as an attribute rather than written to the page.
    $_scalate_$_context.attributes("modules") = context.capture {
      $_scalate_$_context << "available-addon-stats"
    }
    $_scalate_$_context << "\n"
    // The title keeps its surrounding newlines and indentation because capture returns the text
    // exactly as written.
    $_scalate_$_context.attributes("title") = context.capture {
      $_scalate_$_context << "\n    Available Add-ons Statistics\n"
    }
    // The note defines an add-on version as each released version, so Charting 1.1 and 1.2 count
    // as two. The chart containers available-plugins-chart, available-plugins-by-product and
    // new-plugins-by-month are written empty.
    $_scalate_$_context << "\n<div class=\"container_16 oneCol\">\n    <div class=\"grid_16\">\n        <div class=\"module\">\n            <div class=\"top\">\n                <h2>Available Add-ons Statistics</h2>\n            </div>\n\n            <div class=\"inner\">\n                <div id=\"download-chart-container\">\n                  <div id=\"available-plugins-chart\"></div>\n                  <div style=\"margin:10px 0 30px 20px; font-style:italic; color:#666;\">\n                      \"Add-on Versions\" represent each released version of an add-on. So Charting 1.1 and Charting 1.2 would each count as an \"add-on version.\"\n                  </div>\n\n                  <div id=\"available-plugins-by-product\"></div>\n\n                  <div id=\"new-plugins-by-month\"></div>\n                </div>\n            </div>\n\n            <div class=\"bottom\">\n            </div>\n\n        </div>\n    </div>\n</div>\n"
  }
}

class $_scalate_$plugins_ssp extends org.fusesource.scalate.Template {
  def render(context: org.fusesource.scalate.RenderContext) = $_scalate_$plugins_ssp.$_scalate_$render(context)
}
