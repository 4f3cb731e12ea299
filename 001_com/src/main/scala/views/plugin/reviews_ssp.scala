/*
 * Renders a plugin's reviews page. It captures the module name and a "Customer Reviews - " title,
 * then writes a back link to the plugin's alternate page, flash messages, the reviews HTML and the
 * review form HTML.
 */
package views.plugin

object $_scalate_$reviews_ssp {
  import com.atlassian.marketplace.http.rest.representations.PluginRep

  def $_scalate_$render($_scalate_$_context: _root_.org.fusesource.scalate.RenderContext) {
    val context: _root_.org.fusesource.scalate.RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val plugin: PluginRep = $_scalate_$_context.attribute("plugin")
    val reviews: String = $_scalate_$_context.attribute("reviews")
    val reviewForm: String = $_scalate_$_context.attribute("reviewForm")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("modules") = capture {
      $_scalate_$_context << "plugin-reviews"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n  Customer Reviews - "
      $_scalate_$_context <<< plugin.name
      $_scalate_$_context << "\n"
    }
    $_scalate_$_context << "\n<div class=\"main\">\n\n    <a href=\""
    // The first link whose rel is "alternate" supplies the href. With no such link, get throws
    // NoSuchElementException and rendering stops at this point.
    $_scalate_$_context <<< plugin.links.find(_.rel == "alternate").map(_.href).get
    $_scalate_$_context << "\" class=\"back\">&laquo; Back to "
    $_scalate_$_context <<< plugin.name
    $_scalate_$_context << "</a>\n\n    "
    render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n    "
    // Both reviews and reviewForm are written unescaped, in that order, so the form follows the
    // list.
    $_scalate_$_context <<< unescape(reviews)
    $_scalate_$_context << "\n\n    "
    $_scalate_$_context <<< unescape(reviewForm)
    $_scalate_$_context << "\n</div>\n"
  }
}

class $_scalate_$reviews_ssp extends _root_.org.fusesource.scalate.Template {
  /**
   * Forwards to the object.
   */
  def render(context: _root_.org.fusesource.scalate.RenderContext) = {
    $_scalate_$reviews_ssp.$_scalate_$render(context)
  }
}
