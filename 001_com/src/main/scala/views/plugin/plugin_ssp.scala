/*
 * Renders a three-column plugin page. The left sidebar holds the add-ons-by-product fragment and
 * the resources and learn-more templates; the centre holds a heading and the plugin list; the
 * right sidebar holds the ranked lists and an add-plugin panel. The title, rating stylesheet link
 * and Soy-based list scripts are captured as context attributes, and every HTML fragment is
 * written unescaped.
 */
package views.plugin

object $_scalate_$plugin_ssp {

  def $_scalate_$render($_scalate_$_context: _root_.org.fusesource.scalate.RenderContext) {
    val context: _root_.org.fusesource.scalate.RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    // The String attributes are pre-rendered HTML. application is an Option and resources is an
    // Iterable that is passed on to the resources template.
    val pluginList: String = $_scalate_$_context.attribute("pluginList")
    val trending: String = $_scalate_$_context.attribute("trending")
    val recentlyUpdated: String = $_scalate_$_context.attribute("recentlyUpdated")
    val topGrossing: String = $_scalate_$_context.attribute("topGrossing")
    val pluginsByProduct: String = $_scalate_$_context.attribute("pluginsByProduct")
    val application: Option[Any] = $_scalate_$_context.attribute("application")
    val breadcrumb: String = $_scalate_$_context.attribute("breadcrumb")
    val resources: Iterable[Any] = $_scalate_$_context.attribute("resources")
    val searchBar: String = $_scalate_$_context.attribute("searchBar")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    // When breadcrumb is empty the title uses the application value followed by " Add-ons";
    // otherwise it uses the breadcrumb followed by " Add-ons". Because isEmpty() is called on
    // breadcrumb, it must not be null.
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    "
      if (breadcrumb.isEmpty()) {
        $_scalate_$_context << "\n        "
        $_scalate_$_context <<< application
        $_scalate_$_context << " Add-ons\n    "
      } else {
        $_scalate_$_context << "\n        "
        $_scalate_$_context <<< breadcrumb
        $_scalate_$_context << " Add-ons\n    "
      }
    }
    $_scalate_$_context.attributes("head") = capture {
      $_scalate_$_context << "\n  <link rel=\"stylesheet\" type=\"text/css\" href=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/css/rating/rating.css\">\n"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context <<< unescape(searchBar)
    $_scalate_$_context << "\n\n<div class=\"container_16 threeCol\">\n    <div class=\"grid_3 sidebar\">\n\t\t"
    $_scalate_$_context <<< unescape(pluginsByProduct)
    $_scalate_$_context << "\n\t\t"
    // The resources template gets its own "resources" attribute through the map, taken from this
    // page's resources value.
    render("/layouts/resources.ssp", Map("resources" -> resources))
    $_scalate_$_context << "\t\t"
    render("/layouts/learnMorePanel.ssp")
    $_scalate_$_context << "\t</div>\n    <div class=\"grid_10 first\" id=\"main\">\n        <h2 id=\"plugin-list-header\" class=\"first\">\n            Add-ons\n            "
    // The heading always starts with "Add-ons", then adds "> application" when an application is
    // present and "> breadcrumb" when the breadcrumb is non-empty. Both parts can appear, in that
    // order.
    if (!application.isEmpty) {
      $_scalate_$_context << "\n                &gt; "
      $_scalate_$_context <<< application
      $_scalate_$_context << "\n            "
    }
    $_scalate_$_context << "            "
    if (!breadcrumb.isEmpty()) {
      $_scalate_$_context << "\n                &gt; "
      $_scalate_$_context <<< breadcrumb
      $_scalate_$_context << "\n            "
    }
    $_scalate_$_context << "        </h2>\n\n        <div id=\"plugin-list\">\n            "
    $_scalate_$_context <<< unescape(pluginList)
    $_scalate_$_context << "\n        </div>\n\t</div>\n\t<div class=\"grid_3 sidebar\">\n\t    "
    $_scalate_$_context <<< unescape(topGrossing)
    $_scalate_$_context << "\n        "
    $_scalate_$_context <<< unescape(trending)
    $_scalate_$_context << "\n        "
    $_scalate_$_context <<< unescape(recentlyUpdated)
    $_scalate_$_context << "\n\t\t"
    render("/layouts/addPluginPanel.ssp")
    $_scalate_$_context << "\t</div>\n</div>\n\n"
    // Browsers run these script tags in order, so soyutils.js loads before the .soy.js template
    // files and plugin-lists.js.
    $_scalate_$_context.attributes("scripts") = capture {
      $_scalate_$_context << "\n  <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/js/lib/soy/soyutils.js\"></script>\n  <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/js/layouts/plugin/plugin.soy.js\"></script>\n  <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/js/layouts/plugin/pluginList.soy.js\"></script>\n  <script type=\"text/javascript\" src=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/js/amkt/plugin-lists.js\"></script>\n"
    }
  }
}

class $_scalate_$plugin_ssp extends _root_.org.fusesource.scalate.Template {
  /**
   * Passes the context to the object.
   */
  def render(context: _root_.org.fusesource.scalate.RenderContext) = {
    $_scalate_$plugin_ssp.$_scalate_$render(context)
  }
}
