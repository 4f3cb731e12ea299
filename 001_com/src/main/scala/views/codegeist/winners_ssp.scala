/*
 * Renders the winners page. It reads the context and resourceBase attributes, captures only a
 * title into the "title" attribute, and writes the body as a run of static markup pieces with
 * resourceBase spliced in front of every image path. The body holds one article with three prize
 * categories, each with a winner and a runner-up, followed by two previous-winners articles.
 * Unlike the other contest pages, it sets no "head" attribute, so it adds no stylesheet link of
 * its own, and it writes no leading blank lines.
 */
package views.codegeist

import _root_.org.fusesource.scalate.{RenderContext, Template}

/**
 * Keeps no state. Every value it needs arrives through the RenderContext parameter, and the paired
 * class only forwards to it.
 */
object $_scalate_$winners_ssp {
  def $_scalate_$render($_scalate_$_context: RenderContext) {
    // Throws when the "context" attribute is missing, so the page fails before any output. The
    // title capture below runs on this value.
    val context = $_scalate_$_context.attribute[RenderContext]("context")
/**
 * Read directly after the context, so a missing value for either attribute aborts the render
 * before a single write. Every img src in the body is this prefix plus a path starting with
 * "/images/"; for example, "/assets" gives "/assets/images/cg-win-banner.png". A prefix that ends
 * in a slash doubles it.
 */
val resourceBase: String = $_scalate_$_context.attribute[String]("resourceBase")
// The captured title differs from the other contest pages and is kept in the "title" attribute
// with its leading newline and indent. The body writes below are not captured and go straight to
// the output.
$_scalate_$_context.attributes("title") = context.capture {
$_scalate_$_context << """
    Codegeist 2012 Winners
"""
}
// The body starts here with no wrapper element. Each image is written in three steps: a literal
// ending in an open src attribute, the prefix, and a literal that starts with the rest of the path
// and the closing quote. If a literal loses its opening path or closing quote, the tag it belongs
// to breaks.
$_scalate_$_context << """    <img src=""""
// Like every prefix write on this page, this goes through <<<, which escapes markup when escaping
// is enabled, while the literal pieces around it are written with << as they are.
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/images/cg-win-banner.png" alt="codegeist-2012-banner" id="codegeist-winner-banner">
    <h1 class="codegeist-winners">Atlassian's Add-on Development Competition, v. 6.0</h1>
    <img src=""""
$_scalate_$_context <<< (
resourceBase
)
// Opens the single winners article. Each of the three category blocks follows the same order:
// heading, content box, trophy image, two paragraphs, then a banner link and info list for the
// winner, followed by the same for the runner-up. The clearer divs are empty elements placed
// between those pairs.
$_scalate_$_context << """/images/cg-win-corner-banner.png" alt="codegeist-winner-corner-banner" id="codegeist-winner-ribbon">
    <div class="clearer"></div>
        <article class="codegeist-winners container-box">
        <h2>Best Stash Add-on</h2>
            <div class="content-box">
                    <img src=""""
$_scalate_$_context <<< (
resourceBase
)
// The dollar figures in the info lists are plain text in an uninterpolated literal. Winner and
// runner-up amounts are typed separately in each block, so nothing totals them or checks them
// against the prize text on the contest or rules pages.
$_scalate_$_context << """/images/cg-trophy-stash.png" alt="stash-trophy" class="trophy">
                    <p><a href="http://www.atlassian.com/software/stash/overview" target="_blank">Stash</a>, if you didn’t know, is the newest addition to our product family. At its core, Stash is a Git repository management solution for enterprise teams. The Stash community is growing fast and because Stash comes equipped with the same plugin system as our other products, we expect there to be lots of add-ons to be built by the community extending the product in novel ways.</p>
                    <p>Our winner, <a href="/plugins/com.pirateninjaunicorn.stash.readme-parser">Stash ReadMe Parser</a>, does just that. The Stash ReadMe Parser does one thing and does it extremely well. It looks for a ReadMe file in your repository and renders it in the proper format. We chose this add-on for its usefulness and solid implementation. Definitely a must have for you Stash users out there.</p>
                    <p>Our runner-up, <a href="/plugins/com.stiltsoft.stash.graphs">Awesome Graphs for Stash</a>, also brought some impressive new functionality. Awesome Graphs adds stunning visualizations that chart your team’s development productivity over time. It’s a great example of what’s possible in a Stash add-on.</p>
                    <div class="clearer"></div>
                    <a href="/plugins/com.pirateninjaunicorn.stash.readme-parser">
                        <img src=""""
$_scalate_$_context <<< (
resourceBase
)
// Each banner is wrapped in a link to the same plugin path as the name link in the paragraph above
// and in the info list beneath it, so a changed plugin key has to be edited in all three places.
$_scalate_$_context << """/images/cg-readme-banner.jpeg" alt="stash-readme-parser-banner" class="banner">
                    </a>
                    <ul class="info-list">
                        <li><a href="/plugins/com.pirateninjaunicorn.stash.readme-parser">Stash ReadMe Parser</a></li>
                        <li>Stash</li>
                        <li>Pirate Ninja Unicorn</li>
                        <li>$7,500 Prize</li>
                    </ul>
                    <div class="clearer"></div>
                    <a href="/plugins/com.stiltsoft.stash.graphs">
                        <img src=""""
$_scalate_$_context <<< (
resourceBase
)
// A runner-up is marked only by the "(Runner-up)" text after the link in its info list; no class
// or attribute sets it apart from the winner's list.
$_scalate_$_context << """/images/cg-graphs-banner.jpeg" alt="awesome-graphs-for-stash-banner" class="banner">
                    </a>
                    <ul class="info-list">
                        <li><a href="/plugins/com.stiltsoft.stash.graphs">Awesome Graphs for Stash</a> (Runner-up)</li>
                        <li>Stash</li>
                        <li>StiltSoft</li>
                        <li>$5,000 Prize</li>
                    </ul>
            </div>
        <h2>Best Marketplace-Paid Add-on</h2>
            <div class="content-box">
                    <img src=""""
// The second category repeats the first block's layout exactly, with its own trophy image; only
// the text, paths and prize figures differ.
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/images/cg-trophy-bag.png" alt="marketplace-paid-trophy" class="trophy">
                    <p>The Atlassian Marketplace is your single source for Atlasssian Add-ons. A Marketplace-paid add-on built by a third-party vendor can be evaluated and purchased using the same purchasing experience as our other Atlassian products. It streamlines the purchasing process for system admins or users of our products. Third party vendors who wish to sell their add-ons use the Marketplace to list, market, and sell their plugins using this streamlined experience making their products easier to sell and distribute.</p>
                    <p>Our winner, <a href="/plugins/com.hindsighttesting.behave.jira">Behave for JIRA</a>, brings new power to your JIRA instance. Behave for JIRA is a powerful and easy to use agile testing and requirements discovery tool. It allows users to take TDD to the next step, Acceptance Test Driven Development. It makes use of Cucumber to automate the running of acceptance test criteria entered in JIRA.</p>
                    <p>Our runner-up, <a href="/plugins/com.simplenia.confluence.plugins.imageslider">Image Slider for Confluence</a>, also brought something beautiful. The Image Slider for Confluence is an elegant and useful image viewer that allows Confluence users to add a beautiful image slider to any page or blog.</p>
                    <div class="clearer"></div>
                    <a href="/plugins/com.hindsighttesting.behave.jira">
                        <img src=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/images/cg-behave-banner.jpeg" alt="behave-banner" class="banner">
                    </a>
                    <ul class="info-list">
                        <li><a href="/plugins/com.hindsighttesting.behave.jira">Behave for JIRA</a></li>
                        <li>JIRA</li>
                        <li>Hindsight Software Ltd</li>
                        <li>$7,500 Prize</li>
                    </ul>
                    <div class="clearer"></div>
                    <a href="/plugins/com.simplenia.confluence.plugins.imageslider">
                        <img src=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/images/cg-image-slider-banner.jpeg" alt="image-slider-banner" class="banner">
                    </a>
                    <ul class="info-list">
                        <li><a href="/plugins/com.simplenia.confluence.plugins.imageslider">Image Slider for Confluence</a> (Runner-up)</li>
                        <li>Confluence</li>
                        <li>Simplenia</li>
                        <li>$5,000 Prize</li>
                    </ul>
            </div>
        <h2>Best Overall Add-on</h2>
            <div class="content-box">
                    <img src=""""
// The third category uses the same layout again. Its content box also carries the link back to the
// entry listing at /codegeist, placed after the runner-up's info list.
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/images/cg-trophy-1.png" alt="number-one-add-on" class="trophy">
                    <p>The Best Overall category showcases the best add-ons in the entire competition. This year was a closely fought battle, One stood out above all, however: <a href="/plugins/com.metainf.jira.plugin.bug-watcher">Bug Watcher</a>. This add-on allows JIRA users to watch issues in many ways: by project, through the issue navigator, bulk issue watching, and more. It’s one add-on that manages to satisfy close to 350 votes across multiple JIRA feature requests — definitely useful!</p>
                    <p>Our runner up, <a href="/plugins/nl.caseynotreal.stash.badgr">Badgr</a>, was also a strong contender: Badgr motivates developers by rewarding them with beautifully designed badges for doing their job well. It makes committing and pushing code to Stash so much more fun and engaging. Unlike the honey badger, Badgr cares about you and your workflow, and wants to help make your life a little easier.</p>
                    <div class="clearer"></div>
                    <a href="/plugins/com.metainf.jira.plugin.bug-watcher">
                        <img src=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/images/cg-bug-watcher-banner.jpeg" alt="bug-watcher-banner" class="banner">
                    </a>
                    <ul class="info-list">
                        <li><a href="/plugins/com.metainf.jira.plugin.bug-watcher">Bug Watcher</a></li>
                        <li>JIRA</li>
                        <li>META-INF KFT</li>
                        <li>$15,000 Prize</li>
                    </ul>
                    <div class="clearer"></div>
                    <a href="/plugins/nl.caseynotreal.stash.badgr">
                        <img src=""""
$_scalate_$_context <<< (
resourceBase
)
// Last image of the winners article. After its info list, the "See all entries" link and the
// closing tags end the article, and the previous-winners articles follow as separate elements.
$_scalate_$_context << """/images/cg-badgr-banner.jpeg" alt="badgr-banner" class="banner">
                    </a>
                    <ul class="info-list">
                        <li><a href="/plugins/nl.caseynotreal.stash.badgr">Badgr</a> (Runner-up)</li>
                        <li>Stash</li>
                        <li>Casey Notreal</li>
                        <li>$5,000 Prize</li>
                    </ul>
                <a href="/codegeist" class="codegeist-winners more-link">See all the Codegeist 2012 entries &raquo;</a> 
            </div>
        </article>

        <article class="previous-winners-2011 codegeist-winners container-box">
            <h2>Previous Winners: 2011</h2>
            <div class="content-box">
                    <a href="/plugins/com.k15t.scroll.scroll-epub">
                        <img src=""""
// The previous-winners articles reuse the banner-and-info-list layout, but add the border class to
// each banner and list an award name instead of a prize amount. Their plugin paths match those
// linked from the previous-winners sidebars on the contest and rules pages.
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/images/cg-epub-banner.png" alt="epub-explorer-banner" class="banner border">
                    </a>
                    <ul class="info-list">
                        <li><a href="/plugins/com.k15t.scroll.scroll-epub">EPUB Exporter for Confluence plugin</a></li>
                        <li>Best Overal Plugin</li>                        
                        <li>Confluence</li>
                        <li>K15t Software GmbH</li>
                    </ul>
                    <div class="clearer"></div>

                    <a href="/plugins/org.testperson.jitter">
                        <img src=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/images/cg-jitter-banner.png" alt="jitter-banner" class="banner border">
                    </a>
                    <ul class="info-list">
                        <li><a href="/plugins/org.testperson.jitter">Jitter</a></li>
                        <li>Most Voted Community Prize</li>                        
                        <li>JIRA</li>
                        <li>Robin Testperson</li>
                    </ul>
                    <div class="clearer"></div>

                    <a href="/plugins/instant-search">
                        <img src=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/images/cg-instant-banner.png" alt="instant-search-banner" class="banner border">
                    </a>
                    <ul class="info-list">
                        <li><a href="/plugins/instant-search">JIRA Instant Search</a></li>
                        <li>Best Use of Speakeasy</li>                       
                        <li>JIRA</li>
                        <li>Chris Dummy (Adaptivist)</li>
                    </ul>
                    <div class="clearer"></div>

                    <a href="/plugins/com.fictionaluser.jira.plugins.jirachievements">
                        <img src=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/images/cg-hero-banner.jpeg" alt="jira-hero-banner" class="banner border">
                    </a>
                    <ul class="info-list">
                        <li><a href="/plugins/com.fictionaluser.jira.plugins.jirachievements">JIRA Hero</a></li>
                        <li>Best Use of ActiveObjects</li>                      
                        <li>JIRA</li>
                        <li>Pat Fictional</li>
                    </ul>
                    <div class="clearer"></div>
                    <a href="http://blogs.atlassian.com/2011/06/announcing_our_awesome_codegeist_winners/" target="_blank">Learn more about the 2011 Codegeist winners &raquo;
                    </a> 
            </div>
        </article>

        <article class="previous-winners-2010 codegeist-winners container-box">
            <h2>Previous Winners: 2010</h2>
            <div class="content-box">
                    <a href="/plugins/com.onresolve.jira.plugin.Behaviours">
                        <img src=""""
// The oldest article switches from banner images to logo images with the logo class, and places a
// clearer only after every second entry, so its six entries sit in three pairs.
$_scalate_$_context <<< (
resourceBase
)
// Entries without their own logo fall back to icon-default-grey.png with an empty alt, which marks
// the image as decorative to screen readers.
$_scalate_$_context << """/images/icon-default-grey.png" alt="" class="logo">
                    </a>
                    <ul class="info-list">
                        <li><a href="/plugins/com.onresolve.jira.plugin.Behaviours">JIRA Behaviours Plugin</a></li>
                        <li>1st Prize</li>
                        <li>JIRA</li>
                        <li>Taylor Madeup</li>
                    </ul>
                    <a href="/plugins/com.midori.confluence.plugin.archiving">
                        <img src=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/images/cg-archive-logo.png" alt="archive-logo" class="logo">
                    </a>
                    <ul class="info-list">                        
                        <li><a href="/plugins/com.midori.confluence.plugin.archiving">Confluence Archiving Plugin</a></li>
                        <li>2nd Prize</li>
                        <li>Confluence</li>
                        <li>Midori Global Consulting Kft.</li>
                    </ul>
                    <div class="clearer"></div>

                    <a href="/plugins/org.swift.atlassian.cli">
                        <img src=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/images/cg-command-logo.png" alt="command-line-logo" class="logo">
                    </a>
                    <ul class="info-list">
                        <li><a href="/plugins/org.swift.atlassian.cli">Atlassian Command Line Interface</a></li>
                        <li>Best Cross-Product Integration</li>
                        <li>Confluence, FishEye, Bamboo, Crucible</li>
                        <li>Bob Swift Software, LLC</li>
                    </ul>
                    <a href="/plugins/com.atlassian.confluence.plugins.intranettheme">
                        <img src=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/images/cg-theme-logo.png" alt="intranet-theme-logo" class="logo">
                    </a>
                    <ul class="info-list">
                        <li><a href="/plugins/com.atlassian.confluence.plugins.intranettheme">Confluence Intranet Theme</a></li>
                        <li>Best Theme</li>
                        <li>Confluence</li>
                        <li>Stimmt AG</li>
                    </ul>
                    <div class="clearer"></div>

                    <a href="/plugins/net.customware.confluence.page-history-slider">
                        <img src=""""
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/images/cg-slider-logo.png" alt="page-slider-logo" class="logo">
                    </a>
                    <ul class="info-list">
                        <li><a href="/plugins/net.customware.confluence.page-history-slider">Confluence Page History Slider</a></li>
                        <li>Most Elegant Use of Javascript</li>                        
                        <li>Confluence</li>
                        <li>CustomWare</li>
                    </ul>
                    <a href="/plugins/com.avainit.jira.gadgets.sonar">
                        <img src=""""
$_scalate_$_context <<< (
resourceBase
)
// Second use of the default grey icon; like the first, it has an empty alt and no entry-specific
// image.
$_scalate_$_context << """/images/icon-default-grey.png" alt="" class="logo">
                    </a>
                    <ul class="info-list">                       
                        <li><a href="/plugins/com.avainit.jira.gadgets.sonar">Sonar Gadget</a></li>
                        <li>Best OpenSocial Gadget</li>
                        <li>JIRA</li>
                        <li>Morgan Invented</li>
                    </ul>
                    <div class="clearer"></div>
                    <a href="http://blogs.atlassian.com/2009/10/and_the_winners_of_codegeist_iv_are/" target="_blank">Learn more about the 2010 Codegeist winners &raquo;
                    </a> 

            </div>
        </article>"""
  }
}

/**
 * Forwards the context to the object's render method and holds no fields, so instances carry no
 * per-page state.
 */
class $_scalate_$winners_ssp extends Template {
  def render(context: RenderContext) {
    $_scalate_$winners_ssp.$_scalate_$render(context)
  }
}
