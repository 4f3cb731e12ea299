/*
 * Renders the page for creating a new add-on: a panel with a heading, a help link, review guidance
 * text and the form markup from the createPluginForm attribute. The modules and title values are
 * captured as strings and stored on the context instead of being written to the page. Flash
 * messages are rendered inside the panel's inner area, just before the help text. The class below
 * passes each render call to the object's render method.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }

object $_scalate_$create$dashplugin_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    // Every later capture, unescape and render call uses the RenderContext read from the 'context'
    // attribute, not the parameter itself.
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val createPluginForm: String = $_scalate_$_context.attribute("createPluginForm")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    val localResourceBase: String = $_scalate_$_context.attribute("localResourceBase")
    $_scalate_$_context << "\n";
    // capture sends the block's output to a string and returns it, so 'create-plugin' becomes the
    // modules attribute value and never reaches the page body.
    $_scalate_$_context.attributes("modules") = capture { $_scalate_$_context << "create-plugin" }
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("title") = capture { $_scalate_$_context << "\n    Create Add-on\n" }
    $_scalate_$_context << "\n<div class=\"container_16 oneCol\">\n    <div class=\"grid_16\">\n        <div class=\"module\">\n            <div class=\"plugin top\">\n                <h2>Create new add-on</h2>\n            </div>\n            <div class=\"inner\">\n                ";
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << """                <span style="float:right; margin-left:40px;">
                  Need help? Please <a href="mailto:developer-relations@company.example">contact us</a>.
                </span>

                <p>
                  New add-ons will be submitted for review before being published in the site. For further information
                  about the review process, including to make sure that your add-on gets approved in a timely manner, please
                  visit this <a href="https://developer.company.example/display/MARKET/Add-on+Approval+Guidelines" target="_blank">FAQ</a>.
                </p>

              """;
    // unescape makes <<< write the form markup as-is, so the string must already be complete HTML.
    // Without it, and with escaping on, its tags would show as text.
    $_scalate_$_context <<< (unescape(createPluginForm));
    $_scalate_$_context << """
            </div>
            <div class="bottom">
            </div>
        </div>

    </div>
</div>""";
  }
}

class $_scalate_$create$dashplugin_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$create$dashplugin_ssp.$_scalate_$render(context)
}
