/*
 * Renders a static welcome page as an HTML fragment, without its own html or head elements, by
 * writing literal markup to the RenderContext it is given. The object below holds the one render
 * routine, and the class at the end is a Template that forwards to it, so each render depends only
 * on the context passed in. Two attributes are read before anything is written: a base path that
 * is spliced into every image URL, and a context whose capture block produces the page title. The
 * title is captured first and stored as the "title" attribute, and then the body markup is written
 * top to bottom.
 */
package views.welcome

import _root_.org.fusesource.scalate.Template
import _root_.org.fusesource.scalate.RenderContext

/**
 * Holds no fields, so nothing carries over between renders and all input arrives through the
 * context argument.
 */
object $_scalate_$gettingStarted_ssp {

  /**
   * Each << or <<< appends at the current output position, so the page text comes out in exactly
   * the order of these calls, and moving a call moves its text in the page.
   */
  def $_scalate_$render($_scalate_$_context: RenderContext):Unit = {
    // Both attributes are read unconditionally before any output, so the caller must set "context"
    // and "resourceBase" before render is called.
    val context: RenderContext = $_scalate_$_context.attribute("context")
/**
 * Used only as a prefix for image paths, and inserted exactly as given with no check or
 * normalisation.
 */
val resourceBase: String = $_scalate_$_context.attribute("resourceBase")
// capture runs the block and returns what it wrote as a String rather than leaving it in the body,
// and assigning that to "title" lets surrounding markup read it. The newlines and indentation
// inside the literal become part of the title string.
$_scalate_$_context.attributes("title") = context.capture {
$_scalate_$_context << """
    Getting Started with Atlassian Marketplace
"""
}
// The body starts here, and the literal ends right after an opening src quote so that the next
// call supplies the start of the URL.
$_scalate_$_context << """<div id="welcome-content">
    <div class="welcome-container">
        <div class="title">
            <img src=""""
// <<< writes the value through the context's escaping, unlike <<, which writes raw text, so markup
// characters in the base path are escaped before they land inside the attribute.
$_scalate_$_context <<< (resourceBase)
// The literal resumes with the rest of the path, so a resourceBase of "/static" yields src
// "/static/images/bag.png". Because the base is inserted verbatim, a base that ends in a slash
// produces a doubled slash.
$_scalate_$_context << """/images/bag.png" alt="marketplace-bag-icon" />
            <h1>The Atlassian Marketplace</h1>
        </div>
        <div class="featureListItem">
                <p class="no-margin">Over one thousand add-ons extend JIRA, Confluence, and our developer tools, all here, on Atlassian Marketplace. </p>

                <p>Add-ons sold through the Atlassian Marketplace offer a free 30-day trial. Have your wonderful Atlassian administrator try a few before taking the purchase plunge.</p>

                <p>And, please, show devs some love by rating and reviewing their work.</p>
        </div>
        <div id="video-holder">
            <iframe class="video-element" width="550" height="312" src="http://www.youtube.com/embed/H0sh99wBZfE?rel=0" frameBorder="0" allowfullscreen marginwidth="0" marginheight="0" align="top" scrolling="No"  hspace="0" vspace="0"></iframe>
        </div>

        <div class="feature-holder">
            <div class="featureListItem">
                    <img src=""""
// Uses the same split as the title icon: the escaped base, then a literal that starts with the
// image path.
$_scalate_$_context <<< (resourceBase)
// The links in this literal are site-relative, so they resolve against the current host and do not
// use resourceBase.
$_scalate_$_context << """/images/user.png" alt="user-icon"/>
                    <h2>Users</h2>
                    <p>Find diagram, time-tracking, support tickets, documentation, and more add-ons for JIRA, Confluence, and all your favorite Atlassian applications. Hundreds of vendors are building products that help you get more out of Atlassian tools. </p>
                        <ul>
                        <li><a href="/categories">Browse add-ons by category</a></li>
                        <li><a href="/plugins/topGrossing">Check out top grossing add-ons</a></li>
                        <li><a href="/plugins/trending">See trending add-ons</a></li>
                        <li><a href="/search/advanced">Search by your application version</a></li>
                        </ul>
            </div>
            <div class="featureListItem">
                <img src=""""
$_scalate_$_context <<< (resourceBase)
// The external links here carry target="_blank" and open in a new window. The site-relative ones
// stay in the same window.
$_scalate_$_context << """/images/admin.png" alt="admin-icon" />
                <h2>Admins</h2>
                    <p>Marketplace has all the information you need to decide if an add-on is right for your organization: Compatibility, versions, pricing, reviews--it's all there. Get an evaluation running in minutes. Find tools to help automate your day!</p>
                    <ul>
                        <li><a href="/plugins?category=Admin+Tools">Find tools to automate your work</a></li>
                        <li><a href="https://confluence.atlassian.com/display/UPM/Installing+a+Plugin" target="_blank">Discover how to install add-ons</a>
                        <li><a href="http://blogs.atlassian.com/2012/07/no-pain-more-gain-updates-to-the-plugin-manager/" target="_blank">Learn about the in-app Marketplace</a></li>
                        <li><a href="http://www.atlassian.com/licensing/marketplace" target="_blank">Read the Marketplace FAQ</a></li>
                    </ul>
            </div>
            <div class="featureListItem last">
                <img src=""""
$_scalate_$_context <<< (resourceBase)
// This column's container has the extra "last" class, which the other columns lack, so styling can
// tell the final column apart.
$_scalate_$_context << """/images/dev.png" alt="dev-icon" />
                <h2>Developers</h2>
                    <p>We're taking the pain out of selling your add-on. We manage payments, licensing, and billing, so you can focus on writing code. Marketplace is the best way to get your add-on to 45,000 development teams worldwide.
                    </p>
                    <ul>
                        <li><a href="/manage/plugins/create">List your add-on now</a></li>
                        <li><a href="https://developer.atlassian.com/display/HOME/Welcome" target="_blank">Get the Plugin SDK</a></li>
                        <li><a href="https://developer.atlassian.com/display/MARKET/Step-by-step+Paid-via-Atlassian+Listing" target="_blank">Go step-by-step to list add-on</a></li>
                        <li><a href="https://developer.atlassian.com/display/MARKET/Developer+FAQ" target="_blank">Check out the Developer FAQ</a></li>
                    </ul>
            </div>  
        </div>                    
    </div>

    <div id="upm" class="welcome-container">
        <div class="title">
            <img src=""""
// The second section starts here. The image pattern repeats, and the section is wrapped in a
// container with id "upm".
$_scalate_$_context <<< (resourceBase)
$_scalate_$_context << """/images/puzzle-piece-welcome.png" alt="puzzle-piece-icon"/>
            <h1>The Universal Plugin Manager</h1>
        </div>
        <div class="featureListItem">
                    <p class="no-margin">The Universal Plugin Manager is the easiest way to install and manage plugins right inside JIRA, Confluence, Stash, or our developer tools. It's built right into the Administration console of Atlassian products.</p> 
                    <p>Compatible with Confluence 3.4+ and JIRA 4.3+, the Marketplace-powered UPM lets admins buy, try, and install add-ons.</p>
                    <p>The Marketplace is built right into the UPM and automatically tailored to your Atlassian product and version. This streamlined experienced makes managing add-ons a breeze.</p>
            </div>
            <div id="video-holder">
                <iframe class="video-element" width="550" height="312" src="http://www.youtube.com/embed/R020B4oU8Tk?rel=0" frameBorder="0" allowfullscreen marginwidth="0" marginheight="0" align="top" scrolling="No"  hspace="0" vspace="0"></iframe>
            </div>

            <div class="feature-holder">
                <div class="featureListItem">
                        <img src=""""
$_scalate_$_context <<< (resourceBase)
// Each of the three feature columns below follows the same pattern: the escaped base, then a
// literal that starts with its icon path.
$_scalate_$_context << """/images/lightning-install-welcome.png" alt="lightning-icon"/>
                        <h2>Easy Installation</h2>
                        <p>Get up and running with any add-on in seconds. No need to download a .jar file and upload it back into your instance, just click “Install” for free add-ons or “Free Trial” for paid add-ons and let the UPM work its magic. Your add-on installs automatically, and you can apply a license from my.atlassian.com in a simple one click process.</p>
                </div>
                <div class="featureListItem">
                    <img src=""""
$_scalate_$_context <<< (resourceBase)
$_scalate_$_context << """/images/leaf-tailored-welcome.png" alt="leaf-icon" />
                    <h2>Tailored to You</h2>
                        <p>Search for add-ons, browse through lists and collections, or flip through the carousel. When you've found an add-on, get a description, screenshots, pricing, and anything else you need to start an evaluation. You  only see add-on versions that are compatible with your Atlassian application version, making installation simple and reliable.</p>
                </div>
                <div class="featureListItem last">
                    <img src=""""
$_scalate_$_context <<< (resourceBase)
// This final literal closes every element opened since the body began, including the outer
// welcome-content div. The button link in it is site-relative.
$_scalate_$_context << """/images/arrow-upgrade-welcome.png" alt="upgrade-icon" />
                    <h2>Request &amp; Update</h2>
                        <p>Not an admin? Browse the built-in Marketplace and send add-on requests to your admin with the click of a button. And when new versions of add-ons are available, the UPM notifies admins and allows them to update instantly. License about to expire? Need more users? Renew and upgrade your add-ons through the UPM interface.
                        </p>
                </div>
                <div class="center-button"><a href="/plugins/com.atlassian.upm.atlassian-universal-plugin-manager-plugin" class="button marketplace-button primary-button">
                    Get the Universal Plugin Manager for your Atlassian Application &raquo;</a></div>                      
            </div>
    </div>
</div>
"""
  }
}
/**
 * Adapts the object's routine to the Template type. It has no state of its own, so every instance
 * renders identical output for the same context.
 */
class $_scalate_$gettingStarted_ssp extends Template {
  /**
   * Forwards the same context unchanged, so output goes wherever that context writes.
   */
  override def render(context:RenderContext):Unit = $_scalate_$gettingStarted_ssp.$_scalate_$render(context)
}
