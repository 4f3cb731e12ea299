/*
 * Lets the Scalate engine render the forgot-password page through ForgotTemplateRenderer.
 */
package views.profile

class ForgotTemplate extends org.fusesource.scalate.Template {
  def render(context:org.fusesource.scalate.RenderContext): scala.Unit = { ForgotTemplateRenderer.render(context) }
}
