/*
 * Lets the Scalate engine render a user profile page through DetailsTemplateRenderer.
 */
package views.profile

class DetailsTemplate extends org.fusesource.scalate.Template {
  def render(context:org.fusesource.scalate.RenderContext): scala.Unit = { DetailsTemplateRenderer.render(context) }
}
