/*
 * Renders the official-rules page with the same pattern as the contest page. It reads the context
 * and resourceBase attributes, captures the page title and a stylesheet link into the "title" and
 * "head" attributes, and writes one static body in a single write. The body is wrapped in its own
 * container and main-content elements. It repeats the header, previous-winners, judges and share
 * markup in full, so a change to any of those blocks has to be made here as well as in the other
 * pages. Nothing in the body depends on input.
 */
package views.codegeist

import _root_.org.fusesource.scalate.{RenderContext, Template}

/**
 * Stateless holder for the render method. The paired class delegates to it, so all per-request
 * data comes from the RenderContext passed in.
 */
object $_scalate_$rules_ssp {
  /**
   * Runs straight through: four leading newlines, the two captures, then the body. The body output
   * is identical on every call; only the captured head changes with resourceBase.
   */
  def $_scalate_$render($_scalate_$_context: RenderContext) {
    // Throws if the "context" attribute is unset, aborting the render before any text is written.
    // Both captures below run on this value, not on the parameter that receives the writes.
    val context = $_scalate_$_context.attribute[RenderContext]("context")
// Emits one newline straight to the output. With the three that follow, the body begins with four
// blank lines that sit outside any element and only add whitespace.
$_scalate_$_context << """
"""
$_scalate_$_context << """
"""
$_scalate_$_context << """
"""
$_scalate_$_context << """
"""
/**
 * Prefix used only inside the head capture. If the attribute is missing, the lookup throws here,
 * after the four newlines have already been written to the context.
 */
val resourceBase: String = $_scalate_$_context.attribute[String]("resourceBase")
// Stores the same title text as the contest and listing pages, so all three share one browser
// title. The leading newline and indent are part of the captured string; nothing here trims them.
$_scalate_$_context.attributes("title") = context.capture {
$_scalate_$_context << """
    Codegeist 2012 Competition
"""
}
// Points at the same stylesheet as the other contest pages, codegeist.css under resourceBase; for
// example, resourceBase "/assets" yields href "/assets/css/codegeist.css".
$_scalate_$_context.attributes("head") = context.capture {
$_scalate_$_context << """
    <link rel="stylesheet" type="text/css" href=""""
// Goes out through <<<, which escapes markup when escaping is on, so quotes or angle brackets in
// the prefix cannot break out of the href attribute. The literal pieces on either side are written
// as they are.
$_scalate_$_context <<< (
resourceBase
)
// Closes the href right after the prefix. Because this path starts with "/", a prefix ending in
// "/" produces a doubled slash, such as "/assets//css/codegeist.css".
$_scalate_$_context << """/css/codegeist.css">
"""
}
// The rules text and sidebar form one literal with no interpolator, so the dollar amounts and the
// mailto subject print exactly as typed, and the share URLs keep &amp; for the HTML attribute.
// Unlike the copies on the contest page, the judges list here has plain entries with no profile
// links, and the email share link has no target attribute. The div ids for the winner and judge
// images match the contest page's ids, and the header anchor links back to /codegeist.
$_scalate_$_context << """<div id="container" class="cg">
  <div id="main-content" role="main" class="content">
    <header class="codegeist-header">
      <h1><a href="/codegeist"><span>Codegeist 2012</span></a>
      </h1>
      <h2>Atlassian's Add-on Development Competition, v. 6.0
    </header>
    <div id="main-content">
      <div class="main">
        <section id="rules">
          <h3>Official Rules
          </h3>
          <article>
<p>
The Atlassian Codegeist Add-on Competition (the "Contest") is a competition aimed at encouraging the development of innovative and creative Add-ons for Atlassian's products, JIRA, Confluence, Stash, Fisheye, and Crucible (the "Add-on"). All eligible entries will be judged based on the criteria listed below, and prizes will be awarded for the best entries. Contest begins at 12:01am PDT, June 1st, 2012, and ends at 11:59pm, July 16th, 2012 PDT. This Contest is sponsored by Atlassian, Inc. 100 Example Street, Sampletown, CA 00000, USA (the "Sponsor").
</p>

<h4>Eligibility</h4>
<p>
This Contest is open to software development enthusiasts who are at least 18 years old or the age of legal majority in your state of residence, whichever is older, at the time of entry. Employees and agents of Sponsor, its affiliates, subsidiaries, advertising and promotional agencies, any other prize sponsor, and any entity involved in the development, production, implementation, administration or fulfillment of the Contest (all of the foregoing, together with Atlassian, collectively referred to as "Promotion Entities"), and the immediate family members and persons living in the same household as such individuals, whether related or not, are not eligible to participate or win.
</p>

<h4>Submissions</h4>
<p>
Submissions must be a plugin, extension or integration that works with one of Atlassian's products. Entrants will be required to register with Atlassian. The Add-on interface may be localized in the entrant's language; however, it must be accompanied by an English transcript of the instructions and interface for English speaking judges.
</p>
<p>
The Add-on must have been created by you and no more than two others, and by submitting an Add-on you represent that you have all unrestricted rights necessary to submit your Add-on, and that your Add-on does not defame or invade publicity rights or privacy of any person, or otherwise infringe upon any person's intellectual property rights. You must submit your Add-on online by following the instructions listed at Submission Guidelines section to be eligible for entry. You may enter as often as you wish.
</p>

<p>The Add-on must have been built on or after June 1, 2012. Existing Add-ons with a new version 
(with new features) that was built on or after June 1, 2012 also qualify. We will use the most 
recent version's release date to determine qualification.</p>

<h4>Judging</h4>
<p>
All eligible Plugins will be judged and ranked by the Sponsor in their sole discretion, and three (3) winners will be selected based on the following criteria which will be equally weighted:
</p>
<ul>
<li>Usefulness</li>
<li>Creativity and Elegance</li>
<li>Completeness</li>
<li>All decisions regarding prize awards are final and binding in all matters relating to this Contest. We reserve the right to not choose a winner for a category.</li>
</ul>

<h4>Prizes</h4>
<p>Four prizes will be awarded:</p>
<ul>
<li>Best Overall Add-on: $15,000</li>
<li>Best Community Rated Add-on: $15,000</li>
<li>Best Marketplace-enabled Plugin: $7,500</li>
<li>Best Stash Add-on: $7,500</li>
</ul>

<p>In addition, all participants will receive an Atlassian T-shirt. All prize values are in U.S. Dollars. All prizes subject to standard terms and conditions governing such prize, if any. The Sponsors reserve the right to substitute any prize package with another prize of equal or greater value in the event that the advertised prize (or any component thereof) is not available. In the event of a tie, the winners will receive a prize of equal value. Expenses not specifically stated above, together with the reporting and payment of all applicable taxes, fees, surcharges or governmental duties of any kind, if any, arising out of or related to acceptance or use of a prize, are the sole responsibility of the winner of that prize.</p>


<h4>Conduct</h4>
<p>By entering the Contest, Entrants agree to comply with and be bound by these Official Rules. Failure to comply with these Official Rules may result in disqualification from the Contest.
</p>

<p>Entrants further agree to comply with and be bound by the decisions of the judges, which will be final and binding in all respects. Atlassian reserves the right at its sole discretion to disqualify any individual it finds to be: (a) tampering or attempting to tamper with the entry process or the operation of the Contest or any Atlassian website; (b) violating the Official Rules; or (c) acting in an unsportsmanlike or disruptive manner, or with intent to annoy, abuse, threaten or harass any other person.
</p>

<h4>Winner Notification</h4>

<p>Winners will be notified on or before July 24, 2012 via email, U.S. mail, or telephone. A winners list will also be posted on <a href="https://marketplace.atlassian.com/codegeist">https://marketplace.atlassian.com/codegeist</a> on or about July 24, 2012 and for the three month period thereafter. A winners list can also be obtained by sending a self-addressed stamped envelope to: Atlassian Codegeist 2012 Contest, Winners List Requests, 100 Example Street, Sampletown, CA 00000.  Each prize winner may be required to sign and return an affidavit of eligibility, a signed copy of the Terms and Conditions, and/or liability/publicity release (except where prohibited by law) and provide any additional information (such as social security number), that may be required for the Sponsors to comply with applicable law. Failure or delay in giving such requested information or approvals may result in disqualification. Return of any prize or prize notification as undeliverable, or the inability to contact a potential winner may result in disqualification and selection of an alternate winner.</p>

<h4>License to Publish Submissions</h4>

<p>By submitting an Add-on and entering this Contest you hereby grant the Sponsors a perpetual, irrevocable, sublicenseable, worldwide, royalty free right to use, publish and distribute your Add-on video and screenshots in connection with the Promotion Entities. Further, none of the entry materials submitted by you will be treated as confidential, so please do not submit proprietary information. The Sponsors shall be free to use for any purpose, without the obligation to pay any royalties, any information, ideas, concepts or know-how which may be retained in the memory of the judges or persons who have had access to the Add-ons.</p>

<h4>Limitation of Liability</h4>
<p>YOUR PARTICIPATION IN THE CONTEST IS AT YOUR OWN RISK. THE SPONSORS HEREBY DISCLAIM ANY AND ALL WARRANTIES, EXPRESS, IMPLIED, STATUTORY OR OTHERWISE WITH RESPECT TO THE CONTEST. THE SPONSORS SHALL NOT BE LIABLE FOR ANY DIRECT OR INDIRECT DAMAGES ARISING OUT OF OR RELATED TO YOUR PARTICIPATION OR INABILITY TO PARTICIPATE IN THE CONTEST. The Sponsors assume no responsibility for any computer, online, telephone transmission or technical malfunctions that may occur during participation in the Contest, or for theft, destruction or unauthorized access to, or alteration of, your Add-on or any other materials submitted by you. The Sponsors are not responsible for any incorrect or inaccurate information, whether caused by website users, Contest participants or any of the equipment or programming associated with or utilized in the Contest; or for any technical or human error which may occur in the processing of submissions in the Contest. The Sponsors assume no responsibility for any error, interruption, defect, or delay in operation or transmission, failures or technical malfunction of the Internet, or any telephone network or lines, computer online systems, servers, computer equipment, software, email. The Sponsors are not responsible for any injury or damage to participants or to any computer related to or resulting from participating or downloading materials in this Contest. Some jurisdictions may not allow certain limitations on liability and so the foregoing limitations may not apply to you.</p>

<h4>General Legal Provisions</h4>
<p>The Sponsors may discontinue, cancel or reschedule the Contest, or otherwise disqualify any entry, for any reason or no reason, in their sole discretion. The Contest and these Official Rules are governed by the laws of the State of California, excluding its conflicts of laws principles. By entering the Contest, you consent to the exclusive jurisdiction and venue of the state and federal courts located in San Francisco, California. If any provision of these Official Rules is held by a court of competent jurisdiction to be contrary to law, such provision shall be changed and interpreted so as to best accomplish the objectives of the original provision to the fullest extent allowed by law, provided that if no such interpretation is possible, the provision shall be stricken and the remaining provisions of these Official Rules shall remain in effect to the fullest extent allowable under applicable law. The headings in this Agreement are inserted for convenience only and do not affect its interpretation. These Official Rules constitute the final, complete and exclusive understanding between the Sponsors and you with respect to your participation in the Contest, and supersedes any prior or contemporaneous representations, rules, or agreements, whether written or oral.</p>

<h4>Community Prize Fine Print</h4>
<p>We'll only give away the Community Prize if we get at least 2,000 total ratings across all submitted Add-ons. That is, your Add-on does not need at least 2,000 votes to win. Instead all submitted Add-ons across the entire competition need to total 2,000 ratings.</p>
            
          </article>
        </section>
      </div>
      <aside>
        <section id="prev-winners" class="circles">
          <h4><span>Previous Winners</span>
          </h4>
          <ul>
            <li>
              <a href="/plugins/com.k15t.scroll.scroll-epub">
                <div id="prev-winner-1">
                </div>
                <h5>EPUB Exporter for Confluence
                </h5>
              </a>
              <p>Best Overall Plugin
              </p>
            </li>
            <li>
              <a href="/plugins/com.fictionaluser.jira.plugins.jirachievements">
                <div id="prev-winner-2">
                </div>
                <h5>JIRA Hero
                </h5>
              </a>
              <p>Best Use of Active Objects
              </p>
            </li>
            <li>
              <a href="/plugins/org.testperson.jitter">
                <div id="prev-winner-3">
                </div>
                <h5>Jitter
                </h5>
              </a>
              <p>Most Voted Community Prize
              </p>
            </li>
            <li>
              <a href="/plugins/instant-search">
                <div id="prev-winner-4">
                </div>
                <h5>JIRA Instant Search
                </h5>
              </a>
              <p>Best Use of Speakeasy
              </p>
            </li>
          </ul>
        </section>
        <section id="judges" class="circles">
          <h4><span>Judges</span>
          </h4>
          <ul>
            <li>
              <div id="alexsample">
              </div>
              <h5>Alex Sample
              </h5>
              <p>Co-CEO and Titan
              </p>
            </li>
            <li>
              <div id="samexample">
              </div>
              <h5>Sam Example
              </h5>
              <p>Architect of many things
              </p>
            </li>
            <li>
              <div id="jordanplaceholder">
              </div>
              <h5>Jordan Placeholder
              </h5>
              <p>Developer Relations Maven
              </p>
            </li>
          </ul>
        </section>
        <section id="tell-a-friend" class="circles">
          <h4><span>Tell a Friend</span>
          </h4>
          <ul id="social">
            <li class="email"><a href="mailto:?subject=Codegeist 2012: $45,000 in prizes in return for a cool add-on!"><span>email</span></a>
            </li>
            <li class="twitter"><a href="https://twitter.com/intent/tweet?original_referer=http%3A%2F%2Fmarketplace.atlassian.com%2F&amp;source=tweetbutton&amp;text=Get%20your%20chance%20to%20win%20%2445%2C000%20in%20cash%20prizes%20in%20this%20year%27s%20Codegeist&amp;url=https%3A%2F%2Fmarketplace.atlassian.com%2Fcodegeist" target="_blank"><span>Twitter</span></a>
            </li>
            <li class="linkedin"><a href="http://www.linkedin.com/shareArticle?mini=false&amp;url=https%3A%2F%2Fmarketplace.atlassian.com%2Fcodegeist&amp;title=Get%20your%20chance%20to%20win%20%2445%2C000%20in%20cash%20prizes%20in%20this%20year%27s%20Codegeist&amp;source=Atlassian" target="_blank"><span>LinkedIn</span></a>
            </li>
            <li class="facebook"><a href="https://www.facebook.com/sharer.php?u=https%3A%2F%2Fmarketplace.atlassian.com%2Fcodegeist&amp;t=Get%20your%20chance%20to%20win%20%2445%2C000%20in%20cash%20prizes%20in%20this%20year%27s%20Codegeist" target="_blank"><span>Facebook</span></a>
            </li>
          </ul>
        </section>
      </aside>
    </div>
  </div>
</div>"""
  }
}

/**
 * Template entry point: render hands the context to the object's method unchanged. It adds no
 * behaviour and holds no fields, so one instance can serve any number of renders.
 */
class $_scalate_$rules_ssp extends Template {
  def render(context: RenderContext) {
    $_scalate_$rules_ssp.$_scalate_$render(context)
  }
}
