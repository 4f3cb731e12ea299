/*
 * Renders the vendor contacts page. It sets only a fixed title, then writes a panel whose inner
 * area holds the vendorContacts markup, written unescaped. No flash messages, modules value or
 * head attribute are produced.
 */
package views.manage

import org.fusesource.scalate.{ RenderContext, Template }

object $_scalate_$vendor$dashcontacts_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext): Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
    import context._

    $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n"; $_scalate_$_context << "\n";
    val vendorContacts: String = $_scalate_$_context.attribute("vendorContacts")
    $_scalate_$_context.attributes("title") = capture { $_scalate_$_context << "\n    Vendor Contacts\n" }
    $_scalate_$_context << """

<div class="container_16 oneCol">
    <div class="grid_10" id="main">

        <div class="module">
            <div class="top">
                <h2>Vendor Contacts</h2>
            </div>
            <div class="inner">
                """;
    // The contacts markup must be complete HTML, because it bypasses escaping.
    $_scalate_$_context <<< (unescape(vendorContacts));
    $_scalate_$_context << """
            </div>
            <div class="bottom">
            </div>
        </div>
    </div>
</div>
""";
  }
}

class $_scalate_$vendor$dashcontacts_ssp extends Template {
  def render(context: RenderContext): Unit = $_scalate_$vendor$dashcontacts_ssp.$_scalate_$render(context)
}
