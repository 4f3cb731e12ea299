/*
 * Walks vendor self-service under /manage on a running test site: creating and editing a vendor, a
 * plugin created from an uploaded JAR and then versioned, priced and resubmitted, the cleanup job
 * for unused uploads, and the step-by-step add-on listing. withVendor prepares each test: it
 * stores an application "tracker", logs in, creates a vendor with payment details, and starts the
 * site with one HAMS tier of id 7 for that application. post and upload attach a token read fresh
 * from the vendor-create page and return the redirect target, which later steps open or post to.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.TestSite
import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo.ArtifactSubmissionCleanupJob
import java.io.ByteArrayOutputStream
import java.util.zip.{ZipEntry, ZipOutputStream}
import net.liftweb.json.{JObject, parse}
import org.joda.time.{DateTimeUtils, Duration}
import org.junit.Assert._
import org.junit.Test

/** Vendor self-service under /manage through the running server: hubert works for his vendor, norm may not edit it. */
class ManageTest {
  type C = TestSite#Client
  /**
   * Fails with the response body as the message unless the POST answers 302, then returns the
   * Location; get throws if it is missing.
   */
  def post(c: C, path: String, fields: (String, String)*) = {
    val r = c.form("POST", path, ("atl_token" -> token(c)) +: fields: _*)
    assertEquals(r.body, 302, r.code)
    r.header("Location").get
  }
  /**
   * Any logged-in user can open this page, so each call costs one extra GET for a current token.
   */
  def token(c: C) = TestSite.token(c.page("/manage/vendors/create"))
  /** A multipart POST of the session's token and one file; where it redirects to. */
  def upload(c: C, path: String, field: String, name: String, bytes: Array[Byte], fields: (String, String)*) =
    c.upload(path, field, name, bytes, ("atl_token" -> token(c)) +: fields: _*).header("Location").get

  /** A vendor of hubert's with payment details in HAMS, whose tiers are for an application `tracker`. */
  def withVendor(f: (TestSite, C, String) => Unit) = TestSite(site => {
    // Stored before the site is used, so the tier key "tracker" and the compatibility JSON in
    // version both name an existing application.
    ApplicationStore[ApplicationContext].create(id => Application(Application.Id(id), 1, "tracker", "Tracker", "", Nil, ApplicationPublished))
      .run(site.context).unsafePerformIO()
    val c = site.login("hubert")
    val at = post(c, "/manage/vendors/create", "name" -> "Hubs", "email" -> "hubs@example.com")
    c.page(at, "Hubs")
    // The vendor id is the last path segment of the vendor page that creation redirects to.
    val id = at.split('/').last
    // Saving payment details redirects back to the vendor page.
    assertTrue(post(c, at + "/paymentdetails", "address1" -> "1 Main St", "isoCountryCode" -> "AU") endsWith at)
    f(site, c, id)
  }, hamsTiers = parse("""{"tracker": {"expertDiscountOptOut": false, "item": [{"id": 7, "description": "10 Users", "unitDescription": "Users", "usdAmount": 10,
    "unitCount": 10, "enterprise": false, "starter": false, "saleType": "new", "licenseType": "commercial"}]}}""").asInstanceOf[JObject])

  /**
   * Form fields of a published version with build number n, e.g. version("2") gives version 1.2,
   * build 2; marketplaceType sets whether pricing goes through the site.
   */
  def version(n: String, marketplaceType: String = "Paid via Atlassian") = List("version" -> ("1." + n), "buildNumber" -> n, "status" -> "Published",
    "releaseDate" -> "01 Jan 2013", "releaseSummary" -> "First", "license" -> "commercial", "marketplaceType" -> marketplaceType, "pluginSystemVersion" -> "two",
    "supportType" -> "vendor", "stable" -> "true", "deployable" -> "true", "marketplaceAgreement" -> "true",
    "compatibilityJson" -> """[{"application": "tracker", "min": "1", "max": "2"}]""")

  @Test def vendorIsCreatedEditedAndGivenPaymentDetails(): Unit = withVendor { (site, c, id) =>
    // Without a token the POST is sent back to the create form and no vendor is made.
    assertEquals(Some("/manage/vendors/create"), c.form("POST", "/manage/vendors/create", "name" -> "Forged", "email" -> "f@example.com").header("Location"))
    c.page("/manage/vendors/" + id + "/paymentdetails", "value=\"1 Main St\"")
    post(c, "/manage/vendors/" + id + "/edit", "name" -> "Hubert & Co", "email" -> "hubs@example.com")
    // The ampersand in the new name comes back HTML-escaped.
    c.page("/manage/vendors/" + id, "Hubert &amp; Co")
    val norm = site.login("norm")
    assertEquals(404, norm.get("/manage/vendors/" + id + "/edit").code)
    assertEquals(404, norm.form("POST", "/manage/vendors/" + id + "/edit", "atl_token" -> token(norm), "name" -> "Mine").code)
  }

  /** An add-on JAR whose descriptor names the key, "Hello" and version 1.1. */
  def jar(key: String) = {
    // Holds only a plugin descriptor, which is enough for the upload to read key, name and
    // version.
    val jar = new ByteArrayOutputStream
    val zip = new ZipOutputStream(jar)
    zip.putNextEntry(new ZipEntry("atlassian-plugin.xml"))
    zip.write(("""<atlassian-plugin key="""" + key + """" name="Hello" plugins-version="2"><plugin-info><version>1.1</version>
      </plugin-info></atlassian-plugin>""").getBytes("UTF-8"))
    zip.close()
    jar.toByteArray
  }

  @Test def pluginIsCreatedFromAJarEditedVersionedPricedAndResubmitted(): Unit = withVendor { (site, c, id) =>
    // After the upload the create form is filled from the descriptor, and binaryUrl holds the URL
    // the stored JAR is served from.
    assertEquals("/manage/plugins/create", upload(c, "/manage/plugins/upload", "file", "hello.jar", jar("org.example.hello")))
    val form = c.page("/manage/plugins/create", "value=\"org.example.hello\"", "value=\"1.1\"")
    val bin = TestSite.token(form, "binaryUrl")
    assertEquals(bin, 200, c.send("HEAD", bin.replaceFirst("^http://[^/]+", "")).code)
    val at = "/manage/plugins/org.example.hello"
    assertEquals(at + "/pricing", post(c, "/manage/plugins/create", List("vendor" -> id, "name" -> "Hello", "pluginKey" -> "org.example.hello",
      "summary" -> "Greets", "categories" -> "Admin", "binaryUrl" -> bin) ++ version("1"): _*))
    // The pricing field is named by tier id 7 from the HAMS config; 12.5 then shows against that
    // tier's "10 Users".
    assertEquals(at, post(c, at + "/pricing", "7" -> "12.5"))
    c.page(at + "/pricing", "value=\"12.5\"")
    c.page("/plugins/org.example.hello/version/1/pricing", "<li>10 Users: 12.5 USD</li>")
    post(c, at + "/edit", "vendor" -> id, "name" -> "Hello World", "summary" -> "Greets", "description" -> "<p>Greets <b>all</b></p>", "categories" -> "Admin")
    c.page("/plugins/org.example.hello", "<div class=\"description\"><p>Greets <b>all</b></p></div>")
    // Another user subscribes through the REST API to notifications for the plugin, so later
    // releases send mail.
    assertEquals(200, site.as("norm", "norm").send("POST", "/rest/1.0/notifications/org.example.hello").code)
    // Build 2 is sent with approval, so it waits and mails that it waits; build 3 without it is
    // published and announced, while 1.2 is never announced.
    post(c, at + "/versions/create", ("binaryUrl" -> bin) :: ("approval" -> "true") :: version("2"): _*)
    def mailed(text: String) = assertTrue(site.mails.mkString, site.mailed(text))
    mailed("1.2 waits for approval")
    post(c, at + "/versions/create", ("binaryUrl" -> bin) :: version("3"): _*)
    mailed("Hello World 1.3 is out: http")
    assertFalse(site.mails.mkString, site.mails.exists(_ contains "1.2 is out"))
    c.page(at, "Hello World")
    val png = new ByteArrayOutputStream
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png)
    c.page(upload(c, at + "/screenshots", "screenshot", "s.png", png.toByteArray, "name" -> "Front"), "Added Front", "<li>Front</li>")
    // Resubmitting a plugin that is not rejected answers 409; once the admin rejects it the same
    // POST redirects and the approval returns to Submitted.
    assertEquals(409, c.form("POST", at + "/resubmit", "atl_token" -> token(c)).code)
    val admin = site.login("admin")
    assertEquals(302, admin.form("POST", "/admin/review/plugins/reject/org.example.hello", "atl_token" -> TestSite.token(admin.page("/admin/applications"))).code)
    c.page(at, "Approval: Rejected")
    post(c, at + "/resubmit")
    c.page(at, "Approval: Submitted")
    assertEquals(404, site.login("norm").get(at).code)
  }

  @Test def theCleanUpJobADayOnDeletesOnlyTheUploadNothingUsed(): Unit = withVendor { (site, c, id) =>
    // Stores a JAR and returns the filled create form; field then reads a named hidden value out
    // of it as a form pair.
    def uploaded(key: String) = { upload(c, "/manage/plugins/upload", "file", "a.jar", jar(key)); c.page("/manage/plugins/create") }
    def field(form: String, name: String) = name -> TestSite.token(form, name)
    // The two uploads of the kept key are used by builds 1 and 2; only the third is never used and
    // may be removed.
    val (one, two, unused) = (uploaded("org.example.kept"), uploaded("org.example.kept"), uploaded("org.example.unused"))
    post(c, "/manage/plugins/create", List("vendor" -> id, "name" -> "Kept", "pluginKey" -> "org.example.kept", "summary" -> "Stays",
      "categories" -> "Admin", field(one, "binaryUrl"), field(one, "artifactId")) ++ version("1", "Paid via Vendor"): _*)
    c.page("/plugins/org.example.kept/version/1/pricing", "<p>Kept: Paid via Vendor.</p>")
    post(c, "/manage/plugins/org.example.kept/versions/create", field(two, "binaryUrl") :: field(two, "artifactId") :: version("2", "Paid via Vendor"): _*)
    val m = site.context.mongo
    // Moves the Joda clock 25 hours ahead so the uploads are over a day old when the job runs;
    // finally restores the system clock even if the job throws, since the offset holds for the
    // whole JVM.
    DateTimeUtils.setCurrentMillisOffset(Duration.standardHours(25).getMillis)
    try ArtifactSubmissionCleanupJob.run(m.db)(m.daos)(m.gridfs).unsafePerformIO() finally DateTimeUtils.setCurrentMillisSystem()
    def head(url: String) = c.send("HEAD", url.replaceFirst("^http://[^/]+", "")).code
    assertEquals(404, head(field(unused, "binaryUrl")._2))
    val store = ArtifactSubmissionStore[ApplicationContext]
    // The unused submission's record is gone as well as its file.
    assertEquals(None, store.find(field(unused, "artifactId")._2.toLong).run(site.context).run.unsafePerformIO())
    // The plain download and both version downloads still redirect to files that answer 200; v is
    // the failure message.
    for (v <- List("", "/version/1", "/version/2")) assertEquals(v, 200, head(c.get("/download/plugins/org.example.kept" + v).header("Location").get))
  }

  @Test def addOnIsListedStepByStep(): Unit = withVendor { (site, c, id) =>
    // The first step returns a URL ending /details, and each step's redirect points at the next
    // step's page.
    val at = post(c, "/manage/addons/create", "vendor" -> id, "marketplaceType" -> "Paid via Atlassian", "marketplaceAgreement" -> "true")
    assertEquals(at.replace("details", "version"), post(c, at, "name" -> "Lister", "addOnKey" -> "org.example.lister",
      "summary" -> "Lists", "description" -> "Lists things", "categories" -> "Admin"))
    val base = at.stripSuffix("/details")
    post(c, base + "/version", ("binaryUrl" -> "http://example.com/l.jar") :: version("1"): _*)
    c.page(base + "/pricing", "Lister - Pricing", "name=\"7\"")
    post(c, base + "/pricing", "7" -> "5")
    c.page(base + "/payment", "value=\"1 Main St\"")
    c.page(post(c, base + "/payment", "address1" -> "2 Side St", "isoCountryCode" -> "NZ"), "Your add-on listing has been submitted")
    // Splitting the base path on '/' yields an empty first element from the leading slash, so
    // index 3 is the fourth segment, the submission id.
    val s = PluginSubmissionStore[ApplicationContext].find(base.split('/')(3).toLong).run(site.context).run.unsafePerformIO().get
    // The stored submission keeps every step's values, including the address given at the payment
    // step rather than the vendor's own.
    assertEquals((Some("Lister"), Some(1L), Some(List(PricingDetailsFormItem(7, 5))), Some("2 Side St")), (s.addOnDetails.map(_.name),
      s.versionDetails.map(_.buildNumber: Long), s.pricingDetails.map(_.pricing), s.paymentDetails.map(_.address.address1)))
    assertEquals(404, site.login("norm").get(at).code)
  }
}
