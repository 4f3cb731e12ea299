package views.login

class LoginTemplate extends org.fusesource.scalate.Template {
  /**
   * Starts as null until assigned; render never reads it.
   */
  var source : _root_.org.fusesource.scalate.TemplateSource = _
  def render(context:org.fusesource.scalate.RenderContext): scala.Unit = { LoginTemplateRenderer.render(context) }
}
