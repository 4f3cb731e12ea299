/*
 * Assembles the full homepage from pre-rendered HTML fragments held as string attributes. The main
 * column gets the banner carousel, the application and category grids, the filter form and the
 * plugin list. The aside gets the top-grossing, trending and recently-updated lists, the
 * collections, fixed announcement images and an included announcements template. Title and module
 * name are captured as context attributes rather than written to the body.
 */
package views.plugin

object $_scalate_$homepage_ssp {

  def $_scalate_$render($_scalate_$_context: _root_.org.fusesource.scalate.RenderContext) {
    val context: _root_.org.fusesource.scalate.RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    // Every fragment below must be set as a String; each one is written through unescape, so it
    // must already be valid, safe HTML.
    val pluginList: String = $_scalate_$_context.attribute("pluginList")
    val trending: String = $_scalate_$_context.attribute("trending")
    val recentlyUpdated: String = $_scalate_$_context.attribute("recentlyUpdated")
    val marketingLabels: String = $_scalate_$_context.attribute("marketingLabels")
    val topGrossing: String = $_scalate_$_context.attribute("topGrossing")
    val applicationGrid: String = $_scalate_$_context.attribute("applicationGrid")
    val categoryGrid: String = $_scalate_$_context.attribute("categoryGrid")
    val bannerCarousel: String = $_scalate_$_context.attribute("bannerCarousel")
    val pluginFiltersForm: String = $_scalate_$_context.attribute("pluginFiltersForm")
    // Besides the fragments, the template needs an application attribute, the resourceBase prefix
    // and the allAddonsCount number.
    val application: Option[Any] = $_scalate_$_context.attribute("application")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    val allAddonsCount: Int = $_scalate_$_context.attribute("allAddonsCount")
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    Browse, Try, and Buy Add-ons for Atlassian Software\n"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("modules") = capture {
      $_scalate_$_context << "homepage"
    }
    $_scalate_$_context << "\n<section id=\"hero-text\" class=\"top-info\">\n    <h1>Browse. Try. Buy.</h1>\n    <p>\n        Find over "
    // The count is written through <<<, so for example 1200 is shown as its text in the hero
    // paragraph.
    $_scalate_$_context <<< allAddonsCount
    $_scalate_$_context << " add-ons to enhance your Atlassian applications.\n    </p>\n     <a href=\"/start\" rel=\"nofollow\" class=\"get-started-button download-link button primary-button\">Get Started</a>\n</section>\n\n"
    // The fragment order here fixes the page layout: carousel, then the main column, then the
    // aside.
    $_scalate_$_context <<< unescape(bannerCarousel)
    $_scalate_$_context << "\n\n<div class=\"main\">\n    "
    $_scalate_$_context <<< unescape(applicationGrid)
    $_scalate_$_context << "\n    \n    "
    $_scalate_$_context <<< unescape(categoryGrid)
    $_scalate_$_context << "\n\n    "
    $_scalate_$_context <<< unescape(pluginFiltersForm)
    $_scalate_$_context << "\n\n    "
    $_scalate_$_context <<< unescape(pluginList)
    $_scalate_$_context << "\n</div>\n<aside class=\"homepage\">\n\n    "
    $_scalate_$_context <<< unescape(topGrossing)
    $_scalate_$_context << "\n\n    "
    $_scalate_$_context <<< unescape(trending)
    $_scalate_$_context << "\n\n    "
    $_scalate_$_context <<< unescape(recentlyUpdated)
    $_scalate_$_context << "\n<h2>Add-on Collections</h2>\n  <div class=\"collections\">\n    "
    $_scalate_$_context <<< unescape(marketingLabels)
    $_scalate_$_context << "\n  </div>\n\n\n<h2>Announcements</h2>\n<div class=\"collections\">\n  <a href=\"/announcements\"><img src=\""
    // Image paths are built by prefixing resourceBase, so it should have no trailing slash.
    $_scalate_$_context <<< resourceBase
    $_scalate_$_context << "/images/sidebar-marketplace-announcements.png\" alt=\"marketplace-announcements\" /></a>\n  <a href=\"/winners\"><img src=\""
    $_scalate_$_context <<< resourceBase
    $_scalate_$_context << "/images/cg-winners-sidebar-graphic.png\" alt=\"codegeist-2012-winners-sidebar-graphic\" /></a>\n</div>\n"
    // The announcements template is rendered inside the aside, so its output appears before the
    // closing aside tag.
    render("/layouts/homepageAnnouncements.ssp")
    $_scalate_$_context << "</aside>\n"
  }
}

class $_scalate_$homepage_ssp extends _root_.org.fusesource.scalate.Template {
  /**
   * Passes the context straight to the object.
   */
  def render(context: _root_.org.fusesource.scalate.RenderContext) = {
    $_scalate_$homepage_ssp.$_scalate_$render(context)
  }
}
