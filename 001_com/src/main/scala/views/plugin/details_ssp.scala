/*
 * Builds a plugin's details page from attributes in the render context. The body gets only flash
 * messages and the pre-rendered pluginDetails HTML. The title, stylesheet link, module name,
 * JavaScript bootstrap data and analytics script are each captured into a context attribute rather
 * than written to the body. Plugin key and build number go through jsStringContent before being
 * placed inside single-quoted JavaScript strings. The companion class forwards render to the
 * object, which keeps no state, so each page depends only on the context passed in.
 */
package views.plugin

object $_scalate_$details_ssp {
  import com.atlassian.marketplace.http.rest.representations._

  private def jsStringContent(value: Any): String = {
    if (value == null) return ""
    val text = value.toString
    val sb = new StringBuilder(text.length)
    for (c <- text) {
      if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == '-' || c == '_') sb.append(c)
      else sb.append("\\u%04x".format(c.toInt))
    }
    sb.toString
  }

  def $_scalate_$render($_scalate_$_context: _root_.org.fusesource.scalate.RenderContext) {
    // The render context is re-read from its own "context" attribute and its members are imported,
    // so the unqualified capture, render and unescape calls below run against it.
    val context: _root_.org.fusesource.scalate.RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    // Every attribute read here must be set by the caller with a value of the declared type; a
    // missing name makes attribute throw before any page content beyond the leading newlines is
    // written.
    val plugin: PluginRep = $_scalate_$_context.attribute("plugin")
    val pluginId: Long = $_scalate_$_context.attribute("pluginId")
    val googleAnalyticsId: Option[String] = $_scalate_$_context.attribute("googleAnalyticsId")
    val applications: Iterable[Any] = $_scalate_$_context.attribute("applications")
    val pluginDetails: String = $_scalate_$_context.attribute("pluginDetails")
    val canEditPlugin: Boolean = $_scalate_$_context.attribute("canEditPlugin")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    val localResourceBase: String = $_scalate_$_context.attribute("localResourceBase")
    val baseUrl: String = $_scalate_$_context.attribute("baseUrl")
    $_scalate_$_context << "\n"
    // capture runs its block against a separate buffer and returns the text, so "plugin-details"
    // is stored as the "modules" attribute and never reaches the body.
    $_scalate_$_context.attributes("modules") = capture {
      $_scalate_$_context << "plugin-details"
    }
    $_scalate_$_context << "\n"
    // The version is added only for an old version. For example, with name Foo and old version 1.2
    // the captured title is the name, a space, then " v1.2 ", all escaped by <<<.
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n  "
      $_scalate_$_context <<< plugin.name
      $_scalate_$_context << " "
      if (plugin.isOldVersion) {
        $_scalate_$_context << " v"
        $_scalate_$_context <<< plugin.version.version
        $_scalate_$_context << " "
      }
    }
    $_scalate_$_context.attributes("head") = capture {
      $_scalate_$_context << "\n    <link rel=\"stylesheet\" type=\"text/css\" href=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/css/cloud-carousel.css\">\n"
    }
    $_scalate_$_context << "\n"
    // Flash messages are rendered by an included template before the details, so they appear above
    // them in the body.
    render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n"
    // unescape writes pluginDetails as-is with no markup escaping, so the caller must pass
    // finished, HTML-safe markup.
    $_scalate_$_context <<< unescape(pluginDetails)
    $_scalate_$_context << "\n\n"
    // Captured as JavaScript statements that assign baseUrl and a plugin object onto an existing
    // data variable. The id comes from pluginId's decimal form, so it holds only digits and a
    // possible minus sign.
    $_scalate_$_context.attributes("bootstrapData") = capture {
      $_scalate_$_context << "\n  data.baseUrl = '"
      $_scalate_$_context <<< baseUrl
      $_scalate_$_context << "';\n\n  data.plugin = {\n    id: '"
      $_scalate_$_context <<< pluginId.toString
      $_scalate_$_context << "',\n    key: '"
      $_scalate_$_context << jsStringContent(plugin.pluginKey)
      $_scalate_$_context << "',\n    versionBuildNumber: '"
      $_scalate_$_context << jsStringContent(plugin.version.buildNumber)
      $_scalate_$_context << "',\n    googleAnalyticsId: '"
      $_scalate_$_context <<< googleAnalyticsId
      $_scalate_$_context << "'\n  };\n"
    }
    $_scalate_$_context << "\n"
    // The script always sets three custom variables on the devrel tracker. Everything inside the
    // if below is added only when googleAnalyticsId holds a value.
    $_scalate_$_context.attributes("scripts") = capture {
      $_scalate_$_context << "\n    <script type=\"text/javascript\">\n      var _gaq = _gaq || [];\n      "
      $_scalate_$_context << "\n      _gaq.push(['devrel._setCustomVar', 2, 'Plugin', '"
      $_scalate_$_context <<< pluginId.toString
      $_scalate_$_context << "']);\n      _gaq.push(['devrel._setCustomVar', 2, 'Plugin Key', '"
      $_scalate_$_context << jsStringContent(plugin.pluginKey)
      $_scalate_$_context << "']);\n      _gaq.push(['devrel._setCustomVar', 3, 'Plugin Version Build Number', '"
      $_scalate_$_context << jsStringContent(plugin.version.buildNumber)
      $_scalate_$_context << "']);\n      "
      // Sets up a second tracker named "p" followed by the plugin id (pluginId 42 gives p42) under
      // the given account. It repeats the plugin variables at different slot numbers, then records
      // a page view.
      if (!googleAnalyticsId.isEmpty) {
        $_scalate_$_context << "\n          _gaq.push(['p"
        $_scalate_$_context <<< pluginId.toString
        $_scalate_$_context << "._setAccount', '"
        $_scalate_$_context <<< googleAnalyticsId
        $_scalate_$_context << "']);\n          _gaq.push(['p"
        $_scalate_$_context <<< pluginId.toString
        $_scalate_$_context << "._setCustomVar', 1, 'Plugin', '"
        $_scalate_$_context <<< pluginId.toString
        $_scalate_$_context << "']);\n          _gaq.push(['p"
        $_scalate_$_context <<< pluginId.toString
        $_scalate_$_context << "._setCustomVar', 1, 'Plugin Key', '"
        $_scalate_$_context << jsStringContent(plugin.pluginKey)
        $_scalate_$_context << "']);\n          _gaq.push(['p"
        $_scalate_$_context <<< pluginId.toString
        $_scalate_$_context << "._setCustomVar', 2, 'Plugin Version Build Number', '"
        $_scalate_$_context << jsStringContent(plugin.version.buildNumber)
        $_scalate_$_context << "']);\n          _gaq.push(['p"
        $_scalate_$_context <<< pluginId.toString
        $_scalate_$_context << "._trackPageview']);\n\n          // Track the download button\n          $('.download-link').click(function(){\n              _gaq.push(['p"
        $_scalate_$_context <<< pluginId.toString
        $_scalate_$_context << "._trackPageview', $(this).attr('href').replace(\""
        $_scalate_$_context <<< baseUrl
        // Clicks on marketplace buttons inside the plugin forms are logged as page views of the
        // enclosing form's action URL.
        $_scalate_$_context << "\", \"\")]);\n          });\n\n          // Track the buy and try buttons\n          $('form.plugin-marketplace-form button.marketplace-button').click(function(e) {\n              _gaq.push(['p"
        $_scalate_$_context <<< pluginId.toString
        $_scalate_$_context << "._trackPageview', $(e.target).closest('form').attr('action')]);\n          });\n      "
      }
      $_scalate_$_context << "    </script>\n"
    }
  }
}

class $_scalate_$details_ssp extends _root_.org.fusesource.scalate.Template {
  /**
   * Delegates to the object's render, so the instance itself holds no state.
   */
  def render(context: _root_.org.fusesource.scalate.RenderContext) = {
    $_scalate_$details_ssp.$_scalate_$render(context)
  }
}
