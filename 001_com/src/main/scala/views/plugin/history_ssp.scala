/*
 * Renders a plugin's download-history page. It stores the module name "plugin-history" and a title
 * of the plugin name plus " - Download History" as context attributes. The body holds a heading
 * that links back to the plugin and an empty container carrying the plugin key for the monthly and
 * weekly download charts.
 */
package views.plugin

object $_scalate_$history_ssp {
  import com.atlassian.marketplace.http.rest.representations.PluginRep
  import com.atlassian.marketplace.http._

  def $_scalate_$render($_scalate_$_context: _root_.org.fusesource.scalate.RenderContext) {
    val context: _root_.org.fusesource.scalate.RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val plugin: PluginRep = $_scalate_$_context.attribute("plugin")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("modules") = capture {
      $_scalate_$_context << "plugin-history"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    "
      $_scalate_$_context <<< plugin.name
      $_scalate_$_context << " - Download History\n"
    }
    $_scalate_$_context << "\n<div class=\"container_16 oneCol\">\n    <div class=\"grid_16\">\n        <div class=\"module\">\n            <div class=\"top\">\n                <h2><a href=\""
    // findLink applied to byRel("alternate") yields an optional link, and its href is mapped out
    // and written escaped into the href attribute.
    $_scalate_$_context <<< (findLink(plugin.links)(byRel("alternate")) map (_.href))
    $_scalate_$_context << "\">"
    $_scalate_$_context <<< plugin.name
    // The plugin key is escaped into data-plugin-key, which is where anything reading the
    // container can find which plugin to chart.
    $_scalate_$_context << "</a> &gt; Download History</h2>\n            </div>\n\n            <div class=\"inner\">\n                <div id=\"download-chart-container\" data-plugin-key=\""
    $_scalate_$_context <<< plugin.pluginKey
    $_scalate_$_context << "\">\n                    <div id=\"monthly-downloads-chart\"></div>\n\n                    <div id=\"weekly-downloads-chart\"></div>\n                </div>\n\n            </div>\n\n            <div class=\"bottom\">\n            </div>\n\n        </div>\n    </div>\n</div>\n"
  }
}

class $_scalate_$history_ssp extends _root_.org.fusesource.scalate.Template {
  /**
   * Forwards to the stateless object.
   */
  def render(context: _root_.org.fusesource.scalate.RenderContext) = {
    $_scalate_$history_ssp.$_scalate_$render(context)
  }
}
