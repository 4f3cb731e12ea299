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

  def withFrob(f: (TestSite, String => TestSite#Client) => Unit): Unit = TestSite { site =>
    def login(u: String) = { val c = new site.Client; c.form("POST", "/login", "username" -> u, "password" -> u); c }
    login("hubert")
    val v = PluginVersion(7L, "1.0", Release(new Date, User.Id(2)), PluginVersionPublished, VendorSupported, PluginsTwo,
      ReleaseLinks(binary = Some(new URI("http://127.0.0.1:9/frob.jar"))), true, license = ASL, stable = true, marketplaceType = Free)
    (VendorStore[ApplicationContext].create(id => Vendor(Vendor.Id(id), createdBy = User.Id(2), name = "Frobs Inc",
      email = "v@example.com", users = List(User.Id(2)))) flatMap { vendor => MPlugin.createPlugin[K](id => Plugin(id, name = "Frob",
      pluginKey = "frob", vendorId = vendor._id, versions = List(v), latestPublished = Some(v), approval = PluginApproved,
      summary = Some("Frobs things"), marketingLabels = List("codegeist2012"), reviews = List(Review(Review.Id("r1"), 7L, User.Id(4), FourStars, new Date, Some("Frobs well")))))
    }).run(site.context).unsafePerformIO
    f(site, login)
  }

  def page(c: TestSite#Client, path: String, text: String) = {
    val r = c.get(path); assertTrue(path + " " + r, r.code == 200 && r.body.contains(text)); r.body }

  @Test def eachPageShowsTheStoredData(): Unit = withFrob { (site, login) =>
    val c = new site.Client
    for (p <- List("/", "/plugins", "/plugins/frob/version/7/installation", "/plugins/frob/version/7/support",
        "/plugins/frob/version/7/pricing", "/plugins/frob/version/7/terms", "/plugins/frob/history", "/plugins/frob/visitors", "/codegeist"))
      page(c, p, "Frob")
    page(c, "/plugins/frob", "Frobs things")
    page(c, "/plugins/frob/version/7", "Frobs Inc")
    page(c, "/plugins/frob/reviews", "Frobs well")
    page(c, "/vendors/1", "Frobs Inc")
    page(c, "/users/2", "Frobs Inc")
    page(c, "/search/advanced?q=frob", "Advanced Search Results")
    for (p <- List("/categories", "/search?q=frob", "/start", "/announcements", "/one-invoice", "/codegeist/contest",
        "/codegeist/rules", "/winners")) page(c, p, "</html>")
    page(c, "/agreement", AgreementAcceptance.currentUri.toString)
    assertTrue(c.get("/plugins/frob/icon").code == 404 && c.get("/plugins/nope").code == 404)
  }

  @Test def aReviewAndItsReplyArePostedThroughTheFormsAndMailed(): Unit = withFrob { (site, login) =>
    def post(c: TestSite#Client, path: String, fields: (String, String)*) = {
      val token = "name=\"atl_token\" value=\"([^\"]+)\"".r.findFirstMatchIn(page(c, "/plugins/frob/reviews", "Frob")).get.group(1)
      assertEquals(302, c.form("POST", path, ("atl_token" -> token) +: fields: _*).code)
    }
    def mailed(text: String) = { for (_ <- 1 to 100 if !site.mails.exists(_ contains text)) Thread.sleep(100); site.mails.exists(_ contains text) }
    val c = login("connie")
    post(c, "/plugins/frob/reviews", "rating" -> "9")
    page(c, "/plugins/frob/reviews", "Rating must be 1, 2, 3, or 4")
    post(c, "/plugins/frob/reviews", "rating" -> "3", "description" -> "Frobs fine")
    page(c, "/plugins/frob/reviews", "Frobs fine")
    assertTrue(site.mails.toString, mailed("Frobs fine"))
    login("norm")
    post(login("hubert"), "/plugins/frob/reviews/r1/response", "response" -> "Thanks", "isPublic" -> "true")
    page(c, "/plugins/frob/reviews", "Thanks")
    assertTrue(site.mails.toString, mailed("Thanks"))
  }

  @Test def legacyUrlsRedirectPermanently(): Unit = withFrob { (site, login) =>
    def moved(path: String, to: String) = { val r = new site.Client().get(path); assertTrue(path + r, r.code == 301 && r.header("Location").exists(_ endsWith to)) }
    moved("/plugin/frob?versionId=7", "/plugins/frob/version/7")
    moved("/search/with?q=x&product=jira", "/search?q=x&application=jira")
    moved("/search/category", "/search/advanced")
    moved("/search/by/jira", "/plugins/app/jira")
  }
}
