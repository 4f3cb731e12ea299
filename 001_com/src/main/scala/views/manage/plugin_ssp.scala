/*
 * Renders the management page for one add-on in two columns, plus a hidden edit section. It sets
 * the modules value, a title with the plugin name and a head stylesheet link. It then writes the
 * flash messages ahead of every container, followed by several HTML fragments from the context,
 * each written unescaped. Their positions on the page follow the order of the writes below.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }
import com.atlassian.marketplace.http.rest.representations.PluginRep

object $_scalate_$plugin_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val plugin: PluginRep = $_scalate_$_context.attribute("plugin")
    val editPlugin: String = $_scalate_$_context.attribute("editPlugin")
    val managePlugin: String = $_scalate_$_context.attribute("managePlugin")
    val managePluginVersions: String = $_scalate_$_context.attribute("managePluginVersions")
    val managePluginLogo: String = $_scalate_$_context.attribute("managePluginLogo")
    val manageIcon: String = $_scalate_$_context.attribute("manageIcon")
    val managePluginVendor: String = $_scalate_$_context.attribute("managePluginVendor")
    val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
    val localResourceBase: String = $_scalate_$_context.attribute("localResourceBase")
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("modules") = capture { $_scalate_$_context << "manage-plugin" }
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("title") = capture {
      $_scalate_$_context << "\n    Manage Add-on - ";
      $_scalate_$_context <<< (plugin.name);
      $_scalate_$_context << "\n"
    }
    $_scalate_$_context.attributes("head") = capture {
      $_scalate_$_context << "\n    <link rel=\"stylesheet\" type=\"text/css\" href=\"";
      $_scalate_$_context <<< (resourceBase);
      $_scalate_$_context << "/css/admin.css\">\n"
    }
    context.render("/views/flash-messages.ssp")
    // The main grid_9 column gets the add-on details first and then the version list beneath them.
    $_scalate_$_context << "\n<div class=\"container_16 twoCol\" id=\"manage-plugin\">\n    <div class=\"grid_9\" id=\"main\">\n        ";
    $_scalate_$_context <<< (unescape(managePlugin));
    $_scalate_$_context << "\n\n        ";
    $_scalate_$_context <<< (unescape(managePluginVersions));
    // The sidebar stacks the logo, the icon and the vendor fragments in that order, then a fixed
    // contact paragraph.
    $_scalate_$_context << "\n\n    </div>\n    <div class=\"grid_5 sidebar\">\n\n        ";
    $_scalate_$_context <<< (unescape(managePluginLogo));
    $_scalate_$_context << "\n\n        ";
    $_scalate_$_context <<< (unescape(manageIcon));
    $_scalate_$_context << "\n\n        ";
    $_scalate_$_context <<< (unescape(managePluginVendor));
    // The second container carries the class "hidden" and id edit-plugin. The editPlugin markup is
    // therefore always written into the page, but inside this hidden block.
    $_scalate_$_context << """

        <p class="contact-us">
            Need help? Please <a href="mailto:developer-relations@company.example">contact us</a>.
        </p>

    </div>
</div>

<div class="container_16 oneCol hidden" id="edit-plugin">
    <div class="grid_16">
        """;
    $_scalate_$_context <<< (unescape(editPlugin));
    $_scalate_$_context << "\n    </div>\n</div>\n";
  }
}

class $_scalate_$plugin_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$plugin_ssp.$_scalate_$render(context)
}
