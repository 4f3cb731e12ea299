/*
 * Renders the vendor creation page. It stores 'create-vendor' as the modules attribute and a fixed
 * title, then writes a one-column container holding the flash messages followed by the
 * createVendor markup, which is written unescaped so its HTML tags survive.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }

object $_scalate_$create$dashvendor_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val createVendor: String = $_scalate_$_context.attribute("createVendor")
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("modules") = capture { $_scalate_$_context << "create-vendor" }
    $_scalate_$_context << "\n";
    $_scalate_$_context.attributes("title") = capture { $_scalate_$_context << "\n    Create Vendor\n" }
    $_scalate_$_context << "<div class=\"container_16 oneCol\">\n    <div class=\"grid_16\">\n        ";
    // Flash messages come before the form, inside the grid_16 div.
    context.render("/views/flash-messages.ssp")
    $_scalate_$_context << "\n        ";
    $_scalate_$_context <<< (unescape(createVendor));
    $_scalate_$_context << "\n    </div>\n</div>\n";
  }
}

class $_scalate_$create$dashvendor_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$create$dashvendor_ssp.$_scalate_$render(context)
}
