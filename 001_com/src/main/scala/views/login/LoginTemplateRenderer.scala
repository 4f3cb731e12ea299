/*
 * Builds the login page: it sets the page's module name and title as attributes, then writes the
 * flash-messages view and the prebuilt login markup.
 */
package views.login

object LoginTemplateRenderer {
  def render(renderContext: _root_.org.fusesource.scalate.RenderContext) = {
    val context = renderContext.attribute[_root_.org.fusesource.scalate.RenderContext]("context")
    // capture sends the block's output into a string instead of the page, so "login" lands only in
    // the modules attribute.
    renderContext.attributes("modules") = context.capture {
      renderContext << ("login")
    }
    renderContext << ("\n")
    renderContext.attributes("title") = context.capture {
      renderContext << ("\n  Log In\n")
    }
    renderContext << ("\n")
    val login = renderContext.attribute[String]("login")
    renderContext << ("\n")
    context.render("/views/flash-messages.ssp")
    renderContext << ("\n")
    context.unescape(login)
    // unescape yields Unit; that result is what is passed on here
    renderContext <<< (())
    renderContext << ("\n")
  }
}
