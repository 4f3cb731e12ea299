/*
 * Renders the list page of add-ons. It sets 'manage-plugins' as the modules value and a fixed
 * title, then writes a panel whose inner area holds only the pluginList markup. Unlike most pages
 * here, it renders no flash messages.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }

object $_scalate_$plugins_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val pluginList: String = $_scalate_$_context.attribute("pluginList")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("modules") = capture { $_scalate_$_context << "manage-plugins" }
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("title") = capture { $_scalate_$_context << "\n    Manage Add-ons\n" }
    $_scalate_$_context << """
<div class="container_16 oneCol">
    <div class="grid_16">
        <div class="module">
            <div class="top">
                <h2>Manage Add-ons</h2>
            </div>
            <div class="inner">
                """;
    // The list markup is written unescaped, so it has to be complete HTML.
    $_scalate_$_context <<< (unescape(pluginList));
    $_scalate_$_context << """
            </div>
            <div class="bottom">
            </div>
        </div>
    </div>
</div>""";
  }
}

class $_scalate_$plugins_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$plugins_ssp.$_scalate_$render(context)
}
