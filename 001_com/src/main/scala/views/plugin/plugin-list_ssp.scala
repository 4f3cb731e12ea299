/*
 * Renders the filtered plugin-list page. The title and the page heading are built from four
 * optional selections: marketing label, category, filter type and application. Bootstrap
 * JavaScript maps each application key to its name and introduction. The body shows one collection
 * icon, a heading and a description, then the pre-rendered filter form and plugin list. A
 * marketing label overrides the category and filter wording and hides the application part.
 */
package views.plugin

object $_scalate_$plugin$dashlist_ssp {
  import com.atlassian.marketplace.http.rest.representations.ApplicationSummaryRep
  import com.atlassian.marketplace.model.Application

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
    val context: _root_.org.fusesource.scalate.RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    // pluginList and pluginFiltersForm are HTML strings written unescaped further down.
    val pluginList: String = $_scalate_$_context.attribute("pluginList")
    val pluginFiltersForm: String = $_scalate_$_context.attribute("pluginFiltersForm")
    val filterType: Option[Any] = $_scalate_$_context.attribute("filterType")
    val selectedMarketingLabel: Option[Any] = $_scalate_$_context.attribute("selectedMarketingLabel")
    val selectedCategory: Option[Any] = $_scalate_$_context.attribute("selectedCategory")
    // An absent selectedApplication falls back to None; when it is set, it must hold an
    // Application, because its value is cast to Application wherever it is used.
    val selectedApplication: Option[Any] = $_scalate_$_context.attributeOrElse("selectedApplication", None)
    // When applications is not set, the None default becomes an empty Iterable through Scala's
    // Option-to-Iterable conversion, so the bootstrap loop adds no entries.
    val applications: Iterable[ApplicationSummaryRep] = $_scalate_$_context.attributeOrElse("applications", None)
    val marketingDescription: Option[Any] = $_scalate_$_context.attribute("marketingDescription")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    // The generic name and introduction are used whenever no application is selected, unless the
    // caller supplies its own values.
    val genericAppName: String = $_scalate_$_context.attributeOrElse("genericAppName", "All Applications")
    val genericAppIntroduction: String = $_scalate_$_context.attributeOrElse("genericAppIntroduction", "Just as Atlas carried the world on his shoulders, Atlassian products are ready to carry your team. And there's an army of add-ons out there to help. The road to great software is long and filled with obstacles, but over a thousand add-ons in the Marketplace can help you guide your team on its mission. Get started with time tracking in JIRA, theming in Confluence, reporting in Stash, or hundreds of others.")
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("modules") = capture {
      $_scalate_$_context << "plugin-list"
    }
    $_scalate_$_context << "\n"
    // Title wording by case: a label gives just the label; a category gives "<category> Add-ons
    // -"; with neither, a filter gives "Add-ons By Atlassian for" or "<filter> Add-ons for". For
    // example, category "Admin" with application X gives "Admin Add-ons -" then "X".
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    "
      if (selectedMarketingLabel.isEmpty) {
        if (selectedCategory.isEmpty) {
          if (!filterType.isEmpty) {
            $_scalate_$_context << "        "
            // Only the exact value "By Atlassian" puts "Add-ons" before the filter; any other
            // filter puts it after.
            if (filterType.get == "By Atlassian") {
              $_scalate_$_context << "\n            Add-ons "
              $_scalate_$_context <<< filterType.get
              $_scalate_$_context << " for \n        "
            } else {
              $_scalate_$_context << "\n            "
              $_scalate_$_context <<< filterType.get
              $_scalate_$_context << " Add-ons for\n        "
            }
            $_scalate_$_context << "    "
          }
        } else {
          $_scalate_$_context << "        "
          $_scalate_$_context <<< selectedCategory.get
          $_scalate_$_context << " Add-ons -\n    "
        }
      } else {
        $_scalate_$_context << "\n        "
        $_scalate_$_context <<< selectedMarketingLabel.get
        $_scalate_$_context << "\n    "
      }
      $_scalate_$_context << "    "
      // The application part is added only when there is no marketing label. It uses the literal
      // "All Applications" here, while the heading below uses genericAppName.
      if (selectedMarketingLabel.isEmpty) {
        $_scalate_$_context << "\n        "
        if (selectedApplication.isEmpty) {
          $_scalate_$_context << "\n            All Applications\n        "
        } else {
          $_scalate_$_context << "\n            "
          $_scalate_$_context <<< selectedApplication.get.asInstanceOf[Application].name
          $_scalate_$_context << "\n        "
        }
        $_scalate_$_context << "    "
      }
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("bootstrapData") = capture {
      $_scalate_$_context << "\n    data.applicationData = {\n    \"all-applications\": { name: \""
      $_scalate_$_context << jsStringContent(genericAppName)
      $_scalate_$_context << "\", introduction: \""
      $_scalate_$_context << jsStringContent(genericAppIntroduction)
      $_scalate_$_context << "\" },\n    "
      for (app <- applications) {
        $_scalate_$_context << "        \""
        $_scalate_$_context << jsStringContent(app.key)
        $_scalate_$_context << "\": { name: \""
        $_scalate_$_context << jsStringContent(app.name)
        $_scalate_$_context << "\", introduction: \""
        $_scalate_$_context << jsStringContent(app.introduction)
        $_scalate_$_context << "\" },\n    "
      }
      $_scalate_$_context << "    };\n"
    }
    $_scalate_$_context << "\n<div class=\"main\">\n<section id=\"results-list\">\n    <div class=\"list-info\">"
    // Exactly one icon is written. With a marketing description, the icon is chosen by label:
    // "Enterprise", "JIRA Importers", or the default logo. Without one, the icon is the selected
    // application's app-page image, or the all-applications image when no application is selected.
    if (!marketingDescription.isEmpty) {
      $_scalate_$_context << "\n            "
      if (!selectedMarketingLabel.isEmpty && selectedMarketingLabel.get == "Enterprise") {
        $_scalate_$_context << "\n                <img src=\""
        $_scalate_$_context <<< resourceBase
        $_scalate_$_context << "/images/enterprise-logo.png\" class=\"collection-icon\" alt=\"\" height=\"91\" width=\"100\">\n            "
      } else if (!selectedMarketingLabel.isEmpty && selectedMarketingLabel.get == "JIRA Importers") {
        $_scalate_$_context << "                <img src=\""
        $_scalate_$_context <<< resourceBase
        $_scalate_$_context << "/images/jira-importers-logo.png\" class=\"collection-icon\" alt=\"\" height=\"91\" width=\"100\">\n            "
      } else {
        $_scalate_$_context << "\n                <img src=\""
        $_scalate_$_context <<< resourceBase
        $_scalate_$_context << "/images/atlassian-logo.png\" class=\"collection-icon\" alt=\"\" height=\"91\" width=\"100\">\n            "
      }
      $_scalate_$_context << "        "
    }
    $_scalate_$_context << "    \n        "
    // The application key is written escaped into the file name, so key k points to
    // images/app-page-k.png under resourceBase.
    if (marketingDescription.isEmpty && !selectedApplication.isEmpty) {
      $_scalate_$_context << "\n            <img src=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/images/app-page-"
      $_scalate_$_context <<< selectedApplication.get.asInstanceOf[Application].key
      $_scalate_$_context << ".png\" class=\"collection-icon\" alt=\"\" height=\"91\" width=\"100\">\n        "
    } else if (marketingDescription.isEmpty && selectedApplication.isEmpty) {
      $_scalate_$_context << "            <img src=\""
      $_scalate_$_context <<< resourceBase
      $_scalate_$_context << "/images/app-page-all-applications.png\" class=\"collection-icon\" alt=\"\" height=\"91\" width=\"100\">\n        "
    }
    $_scalate_$_context << "    \n        <h1 id=\"list-title\" class=\"with-icon\">\n            "
    // The heading repeats the title's case order but uses "Add-ons for" after a category, and
    // genericAppName for the no-application case.
    if (selectedMarketingLabel.isEmpty) {
      if (selectedCategory.isEmpty) {
        if (!filterType.isEmpty) {
          $_scalate_$_context << "                "
          if (filterType.get == "By Atlassian") {
            $_scalate_$_context << "\n                    Add-ons "
            $_scalate_$_context <<< filterType.get
            $_scalate_$_context << " for\n                "
          } else {
            $_scalate_$_context << "\n                    "
            $_scalate_$_context <<< filterType.get
            $_scalate_$_context << " Add-ons for\n                "
          }
          $_scalate_$_context << "            "
        }
      } else {
        $_scalate_$_context << "                "
        $_scalate_$_context <<< selectedCategory.get
        $_scalate_$_context << " Add-ons for\n            "
      }
    } else {
      $_scalate_$_context << "\n                "
      $_scalate_$_context <<< selectedMarketingLabel.get
      $_scalate_$_context << "\n            "
    }
    $_scalate_$_context << "            "
    if (selectedMarketingLabel.isEmpty) {
      $_scalate_$_context << "\n                "
      if (selectedApplication.isEmpty) {
        $_scalate_$_context << "\n                    "
        $_scalate_$_context <<< genericAppName
        $_scalate_$_context << "\n                "
      } else {
        $_scalate_$_context << "\n                    "
        $_scalate_$_context <<< selectedApplication.get.asInstanceOf[Application].name
        $_scalate_$_context << "\n                "
      }
      $_scalate_$_context << "            "
    }
    $_scalate_$_context << "        </h1>\n    \n        <p class=\"collection-description with-icon\">\n        "
    // A marketing description takes priority; otherwise the description is the selected
    // application's introduction, or the generic introduction. All three are escaped.
    if (marketingDescription.isEmpty) {
      if (selectedApplication.isEmpty) {
        $_scalate_$_context << "\n            "
        $_scalate_$_context <<< genericAppIntroduction
        $_scalate_$_context << "\n        "
      } else {
        $_scalate_$_context << "            "
        $_scalate_$_context <<< selectedApplication.get.asInstanceOf[Application].introduction
        $_scalate_$_context << "\n        "
      }
    } else {
      $_scalate_$_context << "\n            "
      $_scalate_$_context <<< marketingDescription.get
      $_scalate_$_context << "\n        "
    }
    $_scalate_$_context << "        </p></div>\n    <div class=\"clearer\"></div>\n\n    "
    // The filter form and plugin list are written after the list-info block, unescaped.
    $_scalate_$_context <<< unescape(pluginFiltersForm)
    $_scalate_$_context << "\n    "
    $_scalate_$_context <<< unescape(pluginList)
    $_scalate_$_context << "\n</section>\n</div>\n"
  }
}

class $_scalate_$plugin$dashlist_ssp extends _root_.org.fusesource.scalate.Template {
  /**
   * Forwards to the stateless object.
   */
  def render(context: _root_.org.fusesource.scalate.RenderContext) = {
    $_scalate_$plugin$dashlist_ssp.$_scalate_$render(context)
  }
}
