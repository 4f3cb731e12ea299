/*
 * Renders the homepage shell: it captures a fixed title and the "homepage" module name as context
 * attributes. Its body is only an ESI include of "/esi/home-body", which an edge processor fills
 * in.
 */
package views.plugin

object $_scalate_$homepage$dashesi_ssp {

  def $_scalate_$render($_scalate_$_context: _root_.org.fusesource.scalate.RenderContext) {
    val context: _root_.org.fusesource.scalate.RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    Browse, Try, and Buy Add-ons for Atlassian Software\n"
    }
    $_scalate_$_context << "\n"
    $_scalate_$_context.attributes("modules") = capture {
      $_scalate_$_context << "homepage"
    }
    // Under the ESI standard, onerror="continue" tells the processor to drop the include silently
    // if fetching /esi/home-body fails, instead of failing the whole page.
    $_scalate_$_context << "\n<esi:include src=\"/esi/home-body\" onerror=\"continue\" />\n"
  }
}

class $_scalate_$homepage$dashesi_ssp extends _root_.org.fusesource.scalate.Template {
  def render(context: _root_.org.fusesource.scalate.RenderContext) = {
    $_scalate_$homepage$dashesi_ssp.$_scalate_$render(context)
  }
}
