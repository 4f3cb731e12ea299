/*
 * Renders the contest entry listing page. After capturing the title and a stylesheet link as
 * attributes, it writes a static header, splices in a caller-supplied pluginList string as raw
 * HTML, renders a shared announcements template into the sidebar, and captures a "scripts"
 * fragment. The plugin list is the only body content that varies with input. The captured scripts
 * carry an empty-state template that client-side code swaps in when that list holds a p.no-plugins
 * element.
 */
package views.codegeist

import _root_.org.fusesource.scalate.{RenderContext, Template}

object $_scalate_$listing_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext) {
    val context = $_scalate_$_context.attribute[RenderContext]("context")
$_scalate_$_context << """
"""
$_scalate_$_context << """
"""
$_scalate_$_context << """
"""
$_scalate_$_context << """
"""
val resourceBase: String = $_scalate_$_context.attribute[String]("resourceBase")
/**
 * Like resourceBase, pluginList must be set or the lookup throws. It is expected to hold markup,
 * because it is emitted unescaped inside div.main.
 */
val pluginList: String = $_scalate_$_context.attribute[String]("pluginList")
$_scalate_$_context << """
"""
$_scalate_$_context.attributes("title") = context.capture {
$_scalate_$_context << """
    Codegeist 2012 Competition
"""
}
$_scalate_$_context.attributes("head") = context.capture {
$_scalate_$_context << """
    <link rel="stylesheet" type="text/css" href=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/css/codegeist.css">
"""
}
$_scalate_$_context << """
<header class="codegeist-header">
    <h1>
        <a href="/codegeist"><span>Codegeist 2012</span></a>
    </h1>
    <h2>
        Atlassian's Add-on Development Competition, v. 6.0
    </h2>
    <section class="codegeist-details">
        <ul>
            <li id="circle-build">
                <p>
                    You <a href="/codegeist/contest#how">build a kick-ass add-on</a> to an Atlassian product
                </p>
            </li>
            <li id="circle-prize">
                <p>
                    The community votes by rating, we award <a href="/codegeist/contest#prizes">prizes over $45,000</a>
                </p>
            </li>
            <li id="circle-rejoice">
                <p>
                    <a href="/codegeist/contest">Developers rejoice</a> over your work<br>
                    <a href="/codegeist/contest" class="learn-more">Learn more &raquo;</a>
                </p>
            </li>
        </ul>
    </section>
</header>
<div class="main codegeist-main">
    """
// the plugin list is already rendered HTML, so it is written without escaping
$_scalate_$_context <<< (
        context.unescape(pluginList)
      )
$_scalate_$_context << """
</div>
<aside>
    <section class="action-buttons">
        <a href="/codegeist/contest" class="button secondary-button download-link">
            Contest Details
        </a>
    </section>
    <section class="plugin-list content-box">
        <h1>Protip</h1>
        <span>Rate an add-on! <br><br> Your rating counts as a vote towards awarding our community prize.</span>
    </section>
    """
// Renders the announcements template inline at this exact point, between the Protip box and the
// share section, into the same response. It is called on the context read from the attribute, not
// on the method parameter.
context.render("/layouts/homepageAnnouncements.ssp")
$_scalate_$_context << """    <section id="tell-a-friend" class="circles">
        <h4>
            <span>Tell a Friend</span>
        </h4>
        <ul id="social">
            <li class="email">
                <a href="mailto:?subject=Codegeist 2012: $45,000 in prizes in return for a cool add-on!" target="_blank"><span>email</span></a>
            </li>
            <li class="twitter">
                <a href="https://twitter.com/intent/tweet?original_referer=http%3A%2F%2Fmarketplace.atlassian.com%2F&amp;source=tweetbutton&amp;text=Get%20your%20chance%20to%20win%20%2445%2C000%20in%20cash%20prizes%20in%20this%20year%27s%20Codegeist&amp;url=https%3A%2F%2Fmarketplace.atlassian.com%2Fcodegeist" target="_blank"><span>Twitter</span></a>
            </li>
            <li class="linkedin">
                <a href="http://www.linkedin.com/shareArticle?mini=false&amp;url=https%3A%2F%2Fmarketplace.atlassian.com%2Fcodegeist&amp;title=Get%20your%20chance%20to%20win%20%2445%2C000%20in%20cash%20prizes%20in%20this%20year%27s%20Codegeist&amp;source=Atlassian" target="_blank"><span>LinkedIn</span></a>
            </li>
            <li class="facebook">
                <a href="https://www.facebook.com/sharer.php?u=https%3A%2F%2Fmarketplace.atlassian.com%2Fcodegeist&amp;t=Get%20your%20chance%20to%20win%20%2445%2C000%20in%20cash%20prizes%20in%20this%20year%27s%20Codegeist" target="_blank"><span>Facebook</span></a>
            </li>
        </ul>
    </section>
</aside>

"""
// This fragment is captured into the "scripts" attribute, so none of it is in the body output. The
// text/html script holds markup that the browser does not run. The ready handler copies that
// markup over any p.no-plugins element, so the empty-state box appears only when the plugin list
// contains that paragraph. The "$" signs are jQuery calls inside a plain triple-quoted string, so
// Scala leaves them alone.
$_scalate_$_context.attributes("scripts") = context.capture {
$_scalate_$_context << """
    <script type="text/html" id="no-codegeist-plugins-template">
        <div class="content-box">
            <h1 class="cg-green">We're Anxiously Awaiting Some Codegeist Add-ons!</h1>
            <p>
                We're waiting for savvy developers to submit add-ons for this year's Codegeist competition. They
                will appear here after submission (with the "Codegeist" checkbox turned on). Over $45,000 USD in prizes will
                be awarded to the best add-ons.
            </p>
            <h4>Are you a developer?</h4>
            <p>
                You can <a href="/codegeist/contest">find out more</a> about the contest or <a href="/manage/plugins/create?codegeist=true">list an entry</a>.
            </p>
            <h4>Not a developer?</h4>
            <p>
                Come back and rate add-ons when they appear: good ratings will count as votes towards
                our community prize.
            </p>
        </div>
    </script>
    <script>
        $(function(){
            $('p.no-plugins').replaceWith($("#no-codegeist-plugins-template").html());
        });
    </script>
    <script type="text/javascript" src=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/js/lib/soy/soyutils.js"></script>
    <script type="text/javascript" src=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/js/layouts/plugin/plugin.soy.js"></script>
    <script type="text/javascript" src=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/js/layouts/plugin/pluginList.soy.js"></script>
    <script type="text/javascript" src=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/js/amkt/plugin-lists.js"></script>
"""
}
}
}

/**
 * Forwards the context to the object's render method; it holds no fields of its own.
 */
class $_scalate_$listing_ssp extends Template {
  def render(context: RenderContext) {
    $_scalate_$listing_ssp.$_scalate_$render(context)
  }
}
