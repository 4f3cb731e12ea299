/*
 * Renders a plugin's terms-of-use page: it captures the title "Terms of Use - " plus the plugin
 * name, then writes the termsOfUse HTML. There are no flash messages and no module attribute.
 */
package views.plugin

object $_scalate_$terms_ssp {
  import com.atlassian.marketplace.http.rest.representations.PluginRep

  def $_scalate_$render($_scalate_$_context: _root_.org.fusesource.scalate.RenderContext) {
    val context: _root_.org.fusesource.scalate.RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    $_scalate_$_context << "\n"
    val plugin: PluginRep = $_scalate_$_context.attribute("plugin")
    val termsOfUse: String = $_scalate_$_context.attribute("termsOfUse")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n  Terms of Use - "
      $_scalate_$_context <<< plugin.name
      $_scalate_$_context << "\n"
    }
    $_scalate_$_context << "\n"
    // termsOfUse goes out unescaped, so it must be finished HTML.
    $_scalate_$_context <<< unescape(termsOfUse)
    $_scalate_$_context << "\n"
  }
}

class $_scalate_$terms_ssp extends _root_.org.fusesource.scalate.Template {
  /**
   * Forwards to the object.
   */
  def render(context: _root_.org.fusesource.scalate.RenderContext) = {
    $_scalate_$terms_ssp.$_scalate_$render(context)
  }
}
