/*
 * Renders a static announcements page as a complete HTML document, writing literal markup to the
 * RenderContext it is given. The object holds the render routine, and the class at the end is a
 * stateless Template that forwards to it. Output runs in three steps: the document opening with an
 * empty head title, then a captured title stored as the "title" attribute, then a single literal
 * holding the whole body and closing tags. Nothing in the markup depends on the request, so every
 * render produces the same text.
 */
package views.welcome

import _root_.org.fusesource.scalate.Template
import _root_.org.fusesource.scalate.RenderContext

/**
 * Holds no fields, so nothing is kept between renders.
 */
object $_scalate_$marketingAnnouncements_ssp {

  def $_scalate_$render($_scalate_$_context: RenderContext):Unit = {
    // Both attributes are read unconditionally at the start, so the caller must have set them
    // before render is called.
    val context: RenderContext = $_scalate_$_context.attribute("context")
val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
// The html, head and body openings are written before the title is captured, so the title element
// written here stays empty. The captured text reaches the page only if something outside this
// routine reads the "title" attribute.
$_scalate_$_context << """<html>
    <head>
        <title></title>
    </head>
    <body>
        """
// capture diverts the block's output into the returned String, so the text, with its surrounding
// spaces, is stored under "title" and not written into the body.
$_scalate_$_context.attributes("title") = context.capture {
$_scalate_$_context << """ Marketplace Announcements """
}
// This one triple-quoted literal holds all remaining markup. Scala performs no interpolation or
// escape processing inside it, so quotes and ampersand entities pass through as written, but a run
// of three double quotes would end the literal early. The external links use target="_blank", and
// changing any listed entry means editing this string directly.
$_scalate_$_context << """        <div id="welcome-content">
            <div class="welcome-container">
                <div class="title">
                    <h1>Marketplace Announcements</h1>
                </div>
                <div class="feature-holder">
                    <div class="featureListItem">
                        <div class="feature-info">
                            <h2>Blog Posts</h2>
                            <p>Each Monday, we cover one awesome add-on available in the Marketplace. Find out which hot new add-ons might be right for your organisation.</p>
                        </div>
                        <h3>November</h3>
                        <ul>
                            <li>
                                <a href="http://blogs.atlassian.com/2012/11/marketplace-monday-bob-swifts-plugins-for-confluence-a-highlight-reel/" target="_blank">Bob Swift's Plugins for Confluence</a>
                            </li>
                            <li>
                                <a href="http://blogs.atlassian.com/2012/11/marketplace-monday-xporter-for-jira/" target="_blank">Xporter for JIRA</a>
                            </li>
                        </ul>
                        <h3>October</h3>
                        <ul>
                            <li>
                                <a href="http://blogs.atlassian.com/2012/10/marketplace-monday-table-grid-editor-for-jira" target="_blank">Table Grid Editor for JIRA</a>
                            </li>
                            <li>
                                <a href="http://blogs.atlassian.com/2012/10/marketplace-monday-screenmail-for-jira/" target="_blank">ScreenMail for JIRA</a>
                            </li>
                            <li>
                                <a href="http://blogs.atlassian.com/2012/10/marketplace-monday-mediamark-for-confluence/" target="_blank">Mediamark for Confluence</a>
                            </li>
                             <li>
                                <a href="http://blogs.atlassian.com/2012/10/marketplace-monday-bug-watcher/" target="_blank">Bug Watcher</a>
                            </li>
                        </ul>
                        <a href="http://blogs.atlassian.com/?s=Marketplace+Monday" target="_blank" class="cta">See more &raquo;</a>
                    </div>
                    <div class="featureListItem">
                        <div class="feature-info">
                            <h2>Case Studies</h2>
                            <p class="margin-plus">For developers, in addition to <a href="http://developer.atlassian.com" target="_blank">developer resources</a>, we've prepared several case studies so you can learn the secrets to others' success.</p>
                        </div>
                        <div class="case-study">
                                <h3>Zephyr</h3>
                            <p class="margin-plus">
                                Learn how the Zephyr for JIRA team worked closely with Atlassian developers to tightly integrate their test case management solution in JIRA.
                            </p>
                            <a href="http://blogs.atlassian.com/2012/09/the-atlassian-marketplace-experience-zephyr/" target="_blank" class="cta">Check it out &raquo;</a>
                        </div>
                        <div class="case-study">
                                <h3>Valiantys</h3>
                            <p class="margin-plus">Learn how Valiantys took their suite of Atlassian add-ons on to the Marketplace, tripled  evaluations, and doubled sales.</p>
                            <a href="http://blogs.atlassian.com/2012/09/the-atlassian-marketplace-experience-a-case-study-on-valiantys/" target="_blank" class="cta">Check it out &raquo;</a>
                        </div>
                    </div>
                    <div class="featureListItem">
                        <div class="feature-info">
                            <h2>Events</h2>
                            <p>Catch the latest webinars and classes for Marketplace add-ons. Learn how to integrate the best add-ons into your workflows and become an add-on master. </p>
                            <h3>December 6, 2012 10:00 AM PST</h3>
                            <h3>Process Compression in the Mobile App Delivery Cycle with Atlassian, Zephyr, and Soasta</h3>
                            <p>
                                Atlassian, Zephyr and SOASTA are at the leading edge of process compression – optimizing and automating SDLC tasks.  Whether automating builds, streamlining the feedback loop between Dev and Test, or accelerating test automation and performance testing, you can start saving time TODAY.
                            </p>
                            <div class="center-button"><a href="https://cc.readytalk.com/r/owts6mha03bj" class="button marketplace-button primary-button">
                                Sign Up Here</a>
                            </div>
                        </div>
                    </div>
                </div>
            </div>
            Questions? Please <a href="mailto:feedback@vendor.example">contact us</a> at any time.
        </div>
    </body>
</html>"""
  }
}
/**
 * Adapts the object's routine to the Template type, and it carries no state.
 */
class $_scalate_$marketingAnnouncements_ssp extends Template {
  /**
   * Forwards the caller's context unchanged to the shared routine.
   */
  override def render(context:RenderContext):Unit = $_scalate_$marketingAnnouncements_ssp.$_scalate_$render(context)
}
