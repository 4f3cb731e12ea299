/*
 * Renders a static page that explains single invoicing and asks visitors which add-ons they use,
 * writing a complete HTML document to the given RenderContext. Output follows the same order as
 * its sibling pages: the document opening, then a captured title stored as the "title" attribute,
 * then one body literal that holds the text and an embedded third-party form. The class at the end
 * forwards rendering to the object's routine.
 */
package views.welcome

import _root_.org.fusesource.scalate.Template
import _root_.org.fusesource.scalate.RenderContext

object $_scalate_$oneInvoice_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext):Unit = {
    val context: RenderContext = $_scalate_$_context.attribute("context")
val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
// Written before the capture, so the head's title element is empty and the real title exists only
// as the "title" attribute.
$_scalate_$_context << """<html>
    <head>
        <title></title>
    </head>
    <body>
        """
// The captured text, with its surrounding spaces, is returned as a String instead of appearing in
// the body.
$_scalate_$_context.attributes("title") = context.capture {
$_scalate_$_context << """ One Bill for All Your Atlassian Products """
}
// The inline script runs in the browser, not in Scala. It creates a script element whose source
// follows the page's protocol, https on an https page and http otherwise, and inserts it before
// the first script on the page. On load, it builds and displays the form from the options object.
// The readyState checks let handlers that fire repeatedly proceed only at "complete" or "loaded".
// Any error thrown during setup is caught and silently ignored.
$_scalate_$_context << """        <div id="welcome-content">
            <div class="welcome-container">
                <div class="title">
                    <h1>One bill = easier for you</h1>
                </div>
                <div class="feature-holder">
                        <p>We took a big leap forward when we launched the Atlassian Marketplace – it's simpler and easier than ever to discover, evaluate, and install add-ons. To make your experience even better we want to make sure you get only one invoice for all your Atlassian products and add-ons.
                        </p>
                        <p>One bill means an easier purchasing process for you – less paperwork, less management, and more time saved for you, our customers. We're committed to making that happen, but we need your help.
                        </p>
                        <p>Let us know which third-party add-ons you're using and want to see on your Atlassian invoice. We'll talk to the vendors. It's as easy as that.
                        </p>
                </div>
            </div>
            <div class="welcome-container">
                <div class="title">
                    <h1>Tell us which add-ons you're using</h1>
                </div>
                <div class="feature-holder">
                        <div id="form">
                        <div id="wufoo-m6m9m9">
                        Fill out my <a href="http://atlassian.wufoo.com/forms/m6m9m9">online form</a>.
                        </div>
                        <script type="text/javascript">var m6m9m9;(function(d, t) {
                        var s = d.createElement(t), options = {
                        'userName':'atlassian', 
                        'formHash':'m6m9m9', 
                        'autoResize':true,
                        'height':'542',
                        'async':true,
                        'header':'show', 
                        'ssl':true};
                        s.src = ('https:' == d.location.protocol ? 'https://' : 'http://') + 'wufoo.com/scripts/embed/form.js';
                        s.onload = s.onreadystatechange = function() {
                        var rs = this.readyState; if (rs) if (rs != 'complete') if (rs != 'loaded') return;
                        try { m6m9m9 = new WufooForm();m6m9m9.initialize(options);m6m9m9.display(); } catch (e) {}};
                        var scr = d.getElementsByTagName(t)[0], par = scr.parentNode; par.insertBefore(s, scr);
                        })(document, 'script');</script>
                    </div>
                </div>
            </div>
            Questions? please <a href="mailto:feedback@vendor.example">contact us</a> at any time.
        </div>
    </body>
</html>"""
  }
}
/**
 * Adapts the object's routine to the Template type, and it carries no state.
 */
class $_scalate_$oneInvoice_ssp extends Template {
  /**
   * Passes the caller's context straight through, so output goes wherever that context writes.
   */
  override def render(context:RenderContext):Unit = $_scalate_$oneInvoice_ssp.$_scalate_$render(context)
}
