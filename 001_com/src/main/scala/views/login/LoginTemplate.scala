/*
 * Lets the Scalate engine render the login page through LoginTemplateRenderer.
 */
package views.login

class LoginTemplate extends org.fusesource.scalate.Template {
  def render(context:org.fusesource.scalate.RenderContext): scala.Unit = { LoginTemplateRenderer.render(context) }
}
