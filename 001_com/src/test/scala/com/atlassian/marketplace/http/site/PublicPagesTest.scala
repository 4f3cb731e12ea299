/*
 * Checks the public pages of a running test site against data stored before any request. withFrob
 * logs the vendor's user in, then stores a vendor and an approved free plugin "frob" with one
 * version, build 7, a marketing label and one review, r1, before handing over the site. The tests
 * read each public page for the stored values, post a review and a vendor reply through the forms
 * and check that both are mailed, and check that old URLs answer 301 with their new form.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace._
import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.model._
import java.net.URI
import java.util.Date
import org.junit.Assert._
import org.junit.Test
import scalaz.Kleisli
import scalaz.effect.IO

/** The public pages through the running server, over Frob, a plugin of hubert's vendor with a review by norm, stored first. */
class PublicPagesTest {
  type K[+A] = Kleisli[IO, ApplicationContext, A]

  def withFrob(f: TestSite => Unit): Unit = TestSite { site =>
    site.login("hubert")
    // Build 7 is what every /plugins/frob/version/7 path addresses, and user id 2 is the one whose
    // /users/2 page later lists the vendor.
    val v = PluginVersion(7L, "1.0", Release(new Date, User.Id(2)), PluginVersionPublished, VendorSupported, PluginsTwo,
      ReleaseLinks(binary = Some(new URI("http://127.0.0.1:9/frob.jar"))), true, license = ASL, stable = true, marketplaceType = Free)
    (VendorStore[ApplicationContext].create(id => Vendor(Vendor.Id(id), createdBy = User.Id(2), name = "Frobs Inc",
      email = "v@example.com", users = List(User.Id(2)))) flatMap { vendor => MPlugin.createPlugin[K](id => Plugin(id, name = "Frob",
      pluginKey = "frob", vendorId = vendor._id, versions = List(v), latestPublished = Some(v), approval = PluginApproved,
      summary = Some("Frobs things"), marketingLabels = List("codegeist2012"), reviews = List(Review(Review.Id("r1"), 7L, User.Id(4), FourStars, new Date, Some("Frobs well")))))
    }).run(site.context).unsafePerformIO
    f(site)
  }

  @Test def eachPageShowsTheStoredData(): Unit = withFrob { site =>
    val c = new site.Client
    // Each of these pages must contain the plugin name.
    for (p <- List("/", "/plugins", "/plugins/frob/version/7/installation", "/plugins/frob/version/7/support",
        "/plugins/frob/version/7/terms", "/plugins/frob/history", "/plugins/frob/visitors", "/codegeist"))
      c.page(p, "Frob")
    c.page("/plugins/frob", "Frobs things")
    c.page("/plugins/frob/version/7/pricing", "<p>Frob: Free.</p>")
    c.page("/plugins/frob/version/7", "Frobs Inc")
    c.page("/plugins/frob/reviews", "Frobs well")
    c.page("/vendors/1", "Frobs Inc")
    c.page("/users/2", "Frobs Inc")
    c.page("/search/advanced?q=frob", "Advanced Search Results")
    // For these pages only a complete HTML document is checked, not their data.
    for (p <- List("/categories", "/search?q=frob", "/start", "/announcements", "/one-invoice", "/codegeist/contest",
        "/codegeist/rules", "/winners")) c.page(p, "</html>")
    c.page("/agreement", AgreementAcceptance.currentUri.toString)
    assertTrue(c.get("/plugins/frob/icon").code == 404 && c.get("/plugins/nope").code == 404)
  }

  @Test def aReviewAndItsReplyArePostedThroughTheFormsAndMailed(): Unit = withFrob { site =>
    // Reads a fresh token from the reviews page before every POST, so the helper works for
    // whichever client is passed.
    def post(c: TestSite#Client, path: String, fields: (String, String)*) = {
      val token = TestSite.token(c.page("/plugins/frob/reviews", "Frob"))
      assertEquals(302, c.form("POST", path, ("atl_token" -> token) +: fields: _*).code)
    }
    val c = site.login("connie")
    // A rating of 9 is outside 1 to 4: the POST still redirects, and the page then shows the
    // rating error.
    post(c, "/plugins/frob/reviews", "rating" -> "9")
    c.page("/plugins/frob/reviews", "Rating must be 1, 2, 3, or 4")
    post(c, "/plugins/frob/reviews", "rating" -> "3", "description" -> "Frobs fine")
    c.page("/plugins/frob/reviews", "Frobs fine", ">Regular Contributor</a>", "href=\"/manage/plugins\">Manage</a>")
    assertEquals(302, c.get("/logout").code)
    c.page("/plugins/frob/reviews", "<a href=\"/login\">Log in</a>")
    assertTrue(site.mails.toString, site.mailed("Frobs fine"))
    site.login("norm")
    // The vendor's user replies to review r1; the reply text appears on the reviews page and in a
    // mail.
    post(site.login("hubert"), "/plugins/frob/reviews/r1/response", "response" -> "Thanks", "isPublic" -> "true")
    c.page("/plugins/frob/reviews", "Thanks")
    assertTrue(site.mails.toString, site.mailed("Thanks"))
  }

  @Test def legacyUrlsRedirectPermanently(): Unit = withFrob { site =>
    // Passes only for a 301 whose Location ends with the new path; the path and the response form
    // the failure message.
    def moved(path: String, to: String) = { val r = new site.Client().get(path); assertTrue(path + r, r.code == 301 && r.header("Location").exists(_ endsWith to)) }
    moved("/plugin/frob?versionId=7", "/plugins/frob/version/7")
    moved("/search/with?q=x&product=jira", "/search?q=x&application=jira")
    moved("/search/category", "/search/advanced")
    moved("/search/by/jira", "/plugins/app/jira")
  }
}
