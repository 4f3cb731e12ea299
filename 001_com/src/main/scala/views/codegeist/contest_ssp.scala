/*
 * Renders the contest-details page in one pass. The render method reads the "context" and
 * "resourceBase" attributes, captures a fixed title and a stylesheet link into the "title" and
 * "head" attributes, and then writes the whole static body to the output. The class is a thin
 * Template whose render hands its RenderContext to the object's method, so the per-request data
 * lives in that context and not in either type. Only the captured head varies with input, through
 * resourceBase; the body is the same on every call.
 */
package views.codegeist

import _root_.org.fusesource.scalate.{RenderContext, Template}

/**
 * Holds the render logic as a single method on a singleton object. It keeps no fields, so
 * concurrent renders share nothing here, and each request's state arrives only through the
 * RenderContext argument.
 */
object $_scalate_$contest_ssp {
  /**
   * Runs top to bottom with no branches. Text sent with << outside a capture block goes straight
   * to the response in the order it runs, so moving a statement moves its text on the page. The
   * header, previous-winners, judges and share markup in the body is repeated in the rules page,
   * and the share block also appears in the listing page, so an edit to any of them must be made
   * in each copy.
   */
  def $_scalate_$render($_scalate_$_context: RenderContext) {
    // Looks up the RenderContext stored under "context". Scalate's attribute lookup throws when
    // the name is unset, so a render without it fails here before anything is written. The
    // captures below run on this value, while the writes inside them go to the method's parameter,
    // so the captured text depends on both referring to the same context.
    val context = $_scalate_$_context.attribute[RenderContext]("context")
// This and the next three writes each emit one newline, so the body output begins with four blank
// lines ahead of the header element; they sit outside any element and only add whitespace to the
// response.
$_scalate_$_context << """
"""
$_scalate_$_context << """
"""
$_scalate_$_context << """
"""
$_scalate_$_context << """
"""
/**
 * Fetches the prefix for asset URLs; like the context lookup, it throws if the attribute is
 * missing. It is used only in the head capture, where it is joined to a path that starts with a
 * slash, with no check on the join: "/static" gives "/static/css/codegeist.css", while "/static/"
 * gives "/static//css/codegeist.css".
 */
val resourceBase: String = $_scalate_$_context.attribute[String]("resourceBase")
// capture runs the block with output diverted to a buffer and returns what the block wrote. The
// title text, including its leading newline and indentation, therefore ends up in the "title"
// attribute and never in the page output, and anything that wants the title has to read that
// attribute after render has run.
$_scalate_$_context.attributes("title") = context.capture {
$_scalate_$_context << """
    Codegeist 2012 Competition
"""
}
// Builds the head fragment the same way, as a stylesheet link stored under "head". It is set
// before the body is written, but because it is captured and not emitted, where the link lands in
// the final document depends on whatever reads the attribute.
$_scalate_$_context.attributes("head") = context.capture {
$_scalate_$_context << """
    <link rel="stylesheet" type="text/css" href=""""
// resourceBase goes through <<<, which escapes markup when the context has escaping turned on,
// while the fixed text around it goes through << unchanged. With escaping on, a quote in the
// prefix cannot close the href attribute early.
$_scalate_$_context <<< (
resourceBase
)
$_scalate_$_context << """/css/codegeist.css">
"""
}
// The body is one triple-quoted literal with no interpolator, so every "$" in the prize text and
// the mailto subject is printed as is. Adding an s or f prefix would make Scala treat each "$" as
// the start of an interpolation. The section ids "how", "prizes" and "quickstart" are link
// targets: "#quickstart" is linked from this page, and the listing page links to contest#how and
// contest#prizes, so renaming an id breaks those links without any error. The share URLs spell "&"
// as "&amp;" because they sit inside an HTML attribute; the browser turns "&amp;source=" back into
// "&source=" before following the link.
$_scalate_$_context << """<header class="codegeist-header">
    <h1>
        <a href="/codegeist"><span>Codegeist 2012</span></a>
    </h1>
    <h2>
        Atlassian's Add-on Development Competition, v. 6.0
    </h2>
</header>
<div class="main">
    <section id="intro">
        <h3>Introduction</h3>
        <article>
            <p>Welcome to the 6th installment of Atlassian's Add-on competition: Codegeist 2012. For those who may have noticed,
            </p><b>Codegeist is not just a plugin competition any more </b>– it's an add-on competition. Atlassian Add-ons are any extensions to Atlassian's products (JIRA, Confluence, Stash, Bitbucket, HipChat, Bamboo, Fisheye, Crucible, Crowd, etc.). Add-ons can be plugins, Remote Apps, web apps, mobile apps, browser extensions, libraries, clients, command line tools, etc. If it uses an Atlassian product API, it's an add-on.

            <p>Your goal is to...
            </p>
            <ul>
                <li>
                    Build an mind-blowing add-on for one (or more) of Atlassian's products.
                </li>
                <li>
                    List your entry in the Atlassian Marketplace (as a free, commercial or marketplace-paid add-on).
                </li>
                <li>
                    Spread the word to the Atlassian community so they can rate your add-on.
                </li>
            </ul>
        </article>
    </section>
    <section id="prizes">
        <h3>
            Prize Money and T-shirts
        </h3>
        <article>
            <p>
                $45,000 USD in prizes will be given between four categories:
            </p>
            <ul>
                <li id="prize1">
                    <h4>
                        Best Overall Add-on ($15,000)
                    </h4>
                    <p>
                        This award will go to the best overall add-on as judged by our panel of judges.
                    </p>
                </li>
                <li id="prize2">
                    <h4>
                        Best Community Rated Add-on ($15,000)
                    </h4>
                    <p>
                        This award will go to the highest rated add-on (as rated by the community). We will use the Wilson Score Interval in order to rank all Codegeist entries based on their ratings.
                    </p>
                </li>
                <li id="prize3">
                    <h4>
                        Best Marketplace-enabled Plugin ($7,500)
                    </h4>
                    <p>
                        The plugin judged to be the best overall Marketplace plugin (i.e., a plugin which implements the Atlassian Marketplace APIs for licensing and selling their plugin on Marketplace) will receive this prize.
                    </p>
                </li>
                <li id="prize4">
                    <h4>
                        Best Atlassian Stash Add-on ($7,500)
                    </h4>
                    <p>
                        This award will go to the best add-on developed by for Atlassian's newest product,
                        <a href="http://www.atlassian.com/stash" target="_blank">Stash</a>.
                    </p>
                </li>
                <li>
                    ... and of course, <b>a t-shirt for everyone</b> who participates.
                </li>
            </ul>
        </article>
    </section>
    <section id="who">
        <h3>
            Who?
        </h3>
        <article>
            <p>
                Anyone who has the will and the chops to build an Atlassian add-on can participate. Those who don't want to build anything can still participate by helping us determine the winner of the Community prize – by rating entries.
            </p>
        </article>
    </section>
    <section id="when">
        <h3>
            When?
        </h3>
        <article>
            <p>
                Codegeist starts on June 1st, 2012 and ends on July 16th, 2012. The winners will be announced on July 24th, 2012. Participants are free to enter the contest as many times as they like and whenever they like, but the earlier you enter, the higher your chances of receiving good ratings for your add-on(s).
            </p>
            <p>
                <b>All entries are due at 11:59 PM PDT on Monday, July 16th.</b>
            </p>
        </article>
    </section>
    <section id="where">
        <h3>Where?
        </h3>
        <article>
            <p>
                Codegeist is a virtual contest. You may code wherever you like, wearing whatever you like. Codegeist entries will need to be submitted by creating a listing in the Atlassian Marketplace. Users will be able to rate and review add-ons in the Atlassian Marketplace. Ratings will be used to determine the community prize and will factor in the judging criteria for the other categories.
            </p>
        </article>
    </section>
    <section id="how">
        <h3>
            How?
        </h3>
        <article>
            <p>
                To participate you will need to <a href="/manage/plugins/create">list your add-on</a> in the Atlassian Marketplace during the contest period – not before and not after. Add-ons have to be labeled with "codegeist2012" in order to be entered in the contest. A few other things you should know:
            </p>
            <ul>
                <li>
                    We're strongly encouraging all entrants to submit a video showcasing your add-on. We think that a screencast is a great way to really demonstrate the power of what you've built. (But you needn't limit yourself to just a screencast -- get creative!)
                </li>
                <li>
                    Codegeist is open to commercial add-ons as well as open-source add-ons. Atlassian Marketplace can be a great platform to reach people interested in contributing development time to your add-on.
                </li>
                <li>
                    We're introducing two new initiatives: the new <a href="/">Atlassian Marketplace</a>, for giving you a fast path to selling your plugins, and the new <a href="https://remoteapps.jira.com/wiki/display/ARA/Home" target="_blank">Remote Apps</a> framework for extending Atlassian OnDemand's products. There is a prize category for the best Marketplace enabled plugin (i.e., a plugin that uses the Marketplace licensing APIs and is sold through the Marketplace).
                </li>
                <li>
                    We're letting the Atlassian community rate entries. We'll be watching these ratings and factoring it into our judging, so it will really pay to get your demo up early.
                </li>
            </ul>
            <p>
                To get started, checkout the <a href="#quickstart">Quick Start Guide.</a>
            </p>
        </article>
    </section>
    <section id="quickstart">
        <h3>
            Quickstart Guide
        </h3>
        <article>
            <p>
                An Atlassian add-on is any software that extends an Atlassian product (JIRA, Confluence, Stash, Bitbucket, HipChat, Bamboo, Fisheye/Crucible, Crowd, etc.). If you've never extended an Atlassian product before, here are a few options for getting started:
            </p>
            <ul>
                <li>
                    <b>Plugins – </b>A plugin is a type of extension for JIRA, Confluence, Stash, Bamboo, and Fisheye/Crucible. You can build plugins using the Atlassian SDK and a bit of Java. Plugins give you freedom to extend Atlassian product in any way you see fit. To get started with Atlassian Plugins, <a href="https://developer.atlassian.com/display/DOCS/Atlassian+Plugin+SDK+Documentation" target="_blank">download the SDK</a> then follow the <a href="https://developer.atlassian.com/display/DOCS/Atlassian+Plugin+SDK+Documentation" target="_blank">Getting Started Guide</a>.
                </li>
                <li>
                    <b>Remote Apps – </b>A Remote App is a new framework for extending Atlassian's OnDemand products. It's similar to the Plugin framework, but runs as a remote web application. It will allow you create pages inside various parts of JIRA and Confluence as well as utilize a wealth of webhooks for automation and notification purposes.
                </li>
                <li>
                    <b>REST APIs – </b>All of our products have a rich set of REST APIs (and remote APIs like XML/JSON-RPC and SOAP APIs). You can use these to build out your apps, integrate with other third parties, or use them for building client libraries. To get started, checkout our <a href="https://developer.atlassian.com/display/REST/REST+API+Developer+Documentation" target="_blank">Atlassian REST API Developer Documentation</a>, the <a href="http://confluence.atlassian.com/display/BITBUCKET/Using+the+bitbucket+REST+APIs" target="_blank">Bitbucket REST APIs</a>, or the <a href="https://www.hipchat.com/docs/api" target="_blank">HipChat API Documentation</a>.
                </li>
            </ul>
            <p>
                Codegeist is broad. Build your Codegeist entry using the technologies you want to use for any Atlassian products you may want to extend.
            </p>
        </article>
    </section>
    <section id="legal">
        <h3>
            The Legal Stuff
        </h3>
        <article>
            <p>
                For a full rundown of all contest details, checkout the <a href="/codegeist/rules">Official Contest Rules</a>.
            </p>
        </article>
    </section>
</div>
<aside>
    <section id="prev-winners" class="circles">
        <h4>
            <span>Previous Winners</span>
        </h4>
        <ul>
            <li>
                <a href="/plugins/com.k15t.scroll.scroll-epub">
                    <div id="prev-winner-1"></div>
                    <h5>
                        EPUB Exporter for Confluence
                    </h5>
                </a>
                <p>
                    Best Overall Plugin
                </p>
            </li>
            <li>
                <a href="/plugins/com.fictionaluser.jira.plugins.jirachievements">
                    <div id="prev-winner-2"></div>
                    <h5>
                        JIRA Hero
                    </h5>
                </a>
                <p>
                    Best Use of Active Objects
                </p>
            </li>
            <li>
                <a href="/plugins/org.testperson.jitter">
                    <div id="prev-winner-3"></div>
                    <h5>
                        Jitter
                    </h5>
                </a>
                <p>
                    Most Voted Community Prize
                </p>
            </li>
            <li>
                <a href="/plugins/instant-search">
                    <div id="prev-winner-4"></div>
                    <h5>
                        JIRA Instant Search
                    </h5>
                </a>
                <p>
                    Best Use of Speakeasy
                </p>
            </li>
        </ul>
    </section>
    <section id="judges" class="circles">
        <h4>
            <span>Judges</span>
        </h4>
        <ul>
            <li>
                <a href="https://twitter.com/#!/alexsample" target="_blank">
                    <div id="alexsample"></div>
                    <h5>
                        Alex Sample
                    </h5>
                </a>
                <p>
                    Co-CEO and Titan
                </p>
            </li>
            <li>
                <a href="https://twitter.com/#!/samexample" target="_blank">
                    <div id="samexample"></div>
                    <h5>
                        Sam Example
                    </h5>
                </a>
                <p>
                    Architect of many things
                </p>
            </li>
            <li>
                <a href="https://twitter.com/#!/jordanplaceholder" target="_blank">
                    <div id="jordanplaceholder"></div>
                    <h5>
                        Jordan Placeholder
                    </h5>
                </a>
                <p>
                    Developer Relations Maven
                </p>
            </li>
        </ul>
    </section>
    <section id="tell-a-friend" class="circles">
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
</aside>"""
  }
}

/**
 * Template entry point: render forwards the context unchanged to the object's method. The class
 * adds no behaviour and keeps no state, so any instance renders the same page from the same
 * attributes.
 */
class $_scalate_$contest_ssp extends Template {
  def render(context: RenderContext) {
    $_scalate_$contest_ssp.$_scalate_$render(context)
  }
}
