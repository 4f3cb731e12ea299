/*
 * Exercises the /admin pages of a running test site, logged in as an admin and as a non-admin
 * user. The Admin helper logs both in and reads one form token from the admin's applications page;
 * each admin POST sends that token and must answer 302. The second test writes a vendor and three
 * plugins straight into the stores through the Kleisli-over-IO effect. It then drives plugin,
 * version and banner review and checks what the vendor and an anonymous visitor see, reading the
 * stored plugins back to confirm each decision.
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

/** /admin through the running server: applications and marketing labels kept by an admin, others kept out. */
class AdminTest {
  /** admin and norm logged in, with admin's form token. */
  class Admin(site: TestSite) {
    /**
     * The second session is used only to show that admin routes answer 404 to a logged-in
     * non-admin.
     */
    val (a, norm) = (site.login("admin"), site.login("norm"))
    /**
     * The token is read once and reused for every admin POST, so it must stay valid for the whole
     * session.
     */
    val token = TestSite.token(a.get("/admin/applications").body)
    /**
     * Every admin action is expected to redirect; a 404 or a re-rendered form fails at once.
     */
    def post(path: String, fields: (String, String)*) = assertEquals(302, a.form("POST", path, ("atl_token" -> token) +: fields: _*).code)
    def page(path: String) = a.page(path)
  }

  @Test def anAdminKeepsApplicationsAndLabelsAndOthersAreKeptOut(): Unit = TestSite { site =>
    val h = new Admin(site); import h._
    // An anonymous request is sent to the login page rather than answered.
    assertTrue(new site.Client().get("/admin").header("Location").exists(_ endsWith "/login"))
    assertEquals(404, norm.get("/admin/applications").code)
    post("/admin/applications", "name" -> "Frob", "introduction" -> "i", "key" -> "frob", "sortorder" -> "1",
      "publishedStatus" -> "published", "buildNumber" -> "100", "version" -> "1.0", "appVersionStatus" -> "published")
    post("/admin/applications/frob/versions", "buildNumber" -> "200", "version" -> "2.0", "appVersionStatus" -> "published")
    // Posting to the build number 100 path edits the version created with the application: it
    // becomes 1.5 and unpublished, which the form checked below shows.
    post("/admin/applications/frob/versions/100", "version" -> "1.5", "appVersionStatus" -> "unpublished")
    val v = page("/admin/applications/frob")
    assertTrue(v, v.contains("value=\"1.5\"><input name=\"appVersionStatus\" value=\"Unpublished\"") && v.contains("value=\"2.0\""))
    post("/admin/marketinglabels", "label" -> "Hot", "description" -> "new and warm", "order" -> "1")
    post("/admin/marketinglabels/Hot/edit", "label" -> "Hot", "description" -> "cooling", "order" -> "2")
    assertTrue(page("/admin/marketinglabels").contains("cooling"))
    post("/admin/marketinglabels/Hot/delete")
    assertFalse(page("/admin/marketinglabels").contains("cooling"))
    assertEquals(404, norm.get("/admin/marketinglabels").code)
  }

  @Test def anAdminReviewsPluginsVersionsAndBannersAndTheVendorSeesIt(): Unit = TestSite { site =>
    // Fixes the Kleisli's environment to ApplicationContext so store calls can be run against
    // site.context.
    type K[+A] = Kleisli[IO, ApplicationContext, A]
    val h = new Admin(site); import h._
    val hubert = site.login("hubert")
    // Looks up the stored id of the vendor's user by username; get throws if no such user exists.
    val u = UserStore[ApplicationContext].findByUsername("hubert").run(site.context).run.unsafePerformIO.get._id
    // v(n) is a published version with build number n and version string "1." + n, e.g. v(2) gives
    // "1.2"; agreed lists its agreement acceptances.
    def v(n: Long, agreed: List[AgreementAcceptance] = Nil) = PluginVersion(n, "1." + n, Release(new Date, u), PluginVersionPublished,
      VendorSupported, PluginsTwo, ReleaseLinks(binary = Some(new URI("http://127.0.0.1:9/p.jar"))), true, license = ASL, stable = true,
      acceptedAgreements = agreed)
    (VendorStore[ApplicationContext].create(id => Vendor(Vendor.Id(id), createdBy = u, name = "Frobs Inc", email = "v@example.com",
      users = List(u))) flatMap { vd => def plugin(key: String, ap: PluginApproval, mv: List[PluginVersion] = Nil) =
        // Each plugin starts with build 1 published; p3 also has build 2 in its submitted versions
        // with an acceptance of the current agreement, which gives the review page its
        // approve/p3/2 link.
        MPlugin.createPlugin[K](id => Plugin(id, name = key, pluginKey = key, vendorId = vd._id, versions = List(v(1)), approval = ap,
          marketplaceVersions = MarketplaceVersions(submitted = mv), latestPublished = Some(v(1))))
      // The creations are chained with flatMap so they run in order inside one effect, run once at
      // the end.
      plugin("p1", PluginSubmitted) flatMap (_ =>
        plugin("p2", PluginSubmitted)) flatMap (_ => plugin("p3", PluginApproved, List(v(2, List(AgreementAcceptance(by = u, uri = AgreementAcceptance.currentUri))))))
    }).run(site.context).unsafePerformIO
    def stored(key: String) = MPlugin.findPluginByKey[K](key).run(site.context).unsafePerformIO.get
    val review = page("/admin/review/plugins")
    assertTrue(review, List("approve/p1\"", "approve/p2\"", "approve/p3/2\"").forall(review.contains))
    assertTrue(page("/admin/review/plugins/reject/p2").contains("p2"))
    post("/admin/review/plugins/approve/p1")
    post("/admin/review/plugins/reject/p2", "reason" -> "Too thin")
    post("/admin/review/plugins/approve/p3/2")
    assertFalse(page("/admin/review/plugins").contains("approve/p"))
    for ((k, s) <- List("p1" -> "Approved", "p2" -> "Rejected")) assertTrue(hubert.get("/manage/plugins/" + k).body.contains("Approval: " + s))
    assertEquals(PluginRejected(Some("Too thin")), stored("p2").approval)
    val p3 = stored("p3")
    // Approving p3/2 moves build 2 into versions beside build 1 and empties the submitted list.
    assertEquals((Set(1L, 2L), Nil), (p3.versions.map(_.buildNumber: Long).toSet, p3.marketplaceVersions.submitted))
    // A 4 by 3 RGB image encoded as PNG in memory gives the banner upload a valid image.
    val png = new java.io.ByteArrayOutputStream; javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png)
    // Reads the token from the plugin's own manage page and returns the redirect target, which is
    // opened to check the flashed message.
    def upload(key: String, field: String, bytes: Array[Byte]) = hubert.upload("/manage/plugins/" + key + "/images", field, "b.png",
      bytes, "atl_token" -> TestSite.token(hubert.page("/manage/plugins/" + key))).header("Location").get
    hubert.page(upload("p1", "logo", "not a png".getBytes), "The logo is not an image")
    for (k <- List("p1", "p2")) hubert.page(upload(k, "banner", png.toByteArray), "Saved " + k)
    assertTrue(List("banners/approve/p1", "banners/approve/p2").forall(page("/admin/review/banners").contains))
    post("/admin/review/banners/approve/p1")
    post("/admin/review/banners/reject/p2")
    assertEquals(Some(BannerApproved), stored("p1").banner.map(_.approved))
    val anon = new site.Client
    val img = anon.get("/plugins/p1/banner").header("Location").get
    // Stripping scheme and host turns the absolute image URL into a path the client can send a
    // HEAD to.
    assertTrue(img, img.endsWith(stored("p1").banner.get.image.fileName) && anon.send("HEAD", img.replaceFirst("^http://[^/]+", "")).code == 200)
    // Only the approved banner appears on the front page and in the REST banner list.
    anon.page("/", "<ul class=\"banners\"><li><a href=\"/plugins/p1\"><img src=\"" + img + "\" alt=\"\"> p1</a></li></ul>")
    val banners = anon.page("/rest/1.0/plugins/banners", "\"pluginKey\":\"p1\"")
    assertFalse(banners, banners.contains("p2"))
    for (p <- List("/admin/review/flagged", "/admin/search/plugins", "/admin/search/users", "/admin/search/vendors")) page(p)
    assertTrue(page("/admin/vendors/contacts?application=all").contains("Frobs Inc"))
    assertEquals(404, norm.form("POST", "/admin/review/plugins/approve/p2", "atl_token" -> token).code)
    assertTrue(stored("p2").approval.isRejected)
    // This token is read from a page the non-admin can open, so the 404 comes from the admin check
    // rather than from a missing token.
    assertEquals(404, norm.form("POST", "/admin/review/banners/approve/p2", "atl_token" -> TestSite.token(norm.page("/manage/vendors/create"))).code)
    assertEquals(Some(BannerRejected), stored("p2").banner.map(_.approved))
  }
}
