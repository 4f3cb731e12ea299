/*
 * Builds the forgot-password page: it captures the module name and title into attributes, then
 * writes the flash-messages view and the prebuilt "forgot" markup, unescaped.
 */
package views.profile

object ForgotTemplateRenderer {
  def render(renderContext: _root_.org.fusesource.scalate.RenderContext) = {
    val context = renderContext.attribute[_root_.org.fusesource.scalate.RenderContext]("context")
    val forgot = renderContext.attribute[String]("forgot")
    renderContext << ("\n")
    renderContext.attributes("modules") = context.capture {
      renderContext << ("forgot-password")
    }
    renderContext << ("\n")
    renderContext.attributes("title") = context.capture {
      renderContext << ("\n    Forgot Password\n")
    }
    renderContext << ("\n")
    // Flash messages are rendered before the forgot markup, so they come first in the page body.
    context.render("/views/flash-messages.ssp")
    renderContext << ("\n")
    context.unescape(forgot)
    // unescape yields Unit; that result is what is passed on here
    renderContext <<< (())
  }
}
