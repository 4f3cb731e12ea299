/*
 * Builds a user profile page: the title is captured from the user's name, then prebuilt review and
 * vendor markup fills the main column and the details markup fills the aside. All three markup
 * strings are written without escaping.
 */
package views.profile

object DetailsTemplateRenderer {
  def render(renderContext: _root_.org.fusesource.scalate.RenderContext) = {
    val context = renderContext.attribute[_root_.org.fusesource.scalate.RenderContext]("context")
    renderContext << ("\n")
    renderContext << ("\n")
    renderContext << ("\n")
    renderContext << ("\n")
    // All four attributes are read before the title is built; the three String attributes hold
    // markup that is written into the page as given.
    val user = renderContext.attribute[com.atlassian.marketplace.http.rest.representations.UserRep]("user")
    val userVendors = renderContext.attribute[String]("userVendors")
    val userReviews = renderContext.attribute[String]("userReviews")
    val userDetails = renderContext.attribute[String]("userDetails")
    renderContext.attributes("title") = context.capture {
      renderContext << ("\n  ")
      // Unlike the markup strings below, the user's name goes through <<<, which escapes it before
      // it is captured into the title.
      renderContext <<< (user.name)
      renderContext << (" - Profile\n")
    }
    renderContext << ("\n<div id=\"main-content\" role=\"main\" class=\"content\">\n    <div class=\"main\">\n\n\t\t")
    context.unescape(userReviews)
    // unescape yields Unit; that result is what is passed on here
    renderContext <<< (())
    renderContext << ("\n\t\t\n        ")
    context.unescape(userVendors)
    renderContext <<< (())
    renderContext << ("\n\n    </div>\n\n    <aside>\n\n        ")
    context.unescape(userDetails)
    renderContext <<< (())
    renderContext << ("\n\n    </aside>\n\n</div>")
  }
}
