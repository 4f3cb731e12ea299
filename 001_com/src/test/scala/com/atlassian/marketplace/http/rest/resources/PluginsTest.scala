/*
 * Exercises /rest/1.0/plugins and artifact uploads in the full server from TestSite. setUp first
 * stores one application and Frob, whose vendor has user 3 as its only member. Anonymous, member
 * and non-member clients check plain reads, then the version PUT's access rules and validation
 * messages. They also check how a created version reads back, that a private version stays hidden,
 * and that a review can be posted. The second test turns an uploaded artifact into a version.
 */
package com.atlassian.marketplace.http.rest.resources

import com.atlassian.marketplace._
import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.model._
import java.util.Date
import org.junit.Assert._
import org.junit.Test
import scalaz.Kleisli
import scalaz.effect.IO

/** /rest/1.0/plugins in the server as WebApp joins it, over Frob, a plugin of connie's vendor, and JIRA. */
class PluginsTest {
  /**
   * Each step runs on the site's context at once, so setUp must finish before any request.
   */
  def setUp(site: TestSite): Unit = {
    // Version 1.0 with build number 7; the PUTs below add builds 8, 9 and 10 beside it.
    val v = PluginVersion(7L, "1.0", Release(new Date, User.Id(3)), PluginVersionPublished, VendorSupported, PluginsTwo,
      ReleaseLinks(), true, license = ASL, stable = true)
    ApplicationStore[ApplicationContext].create(id => Application(Application.Id(id), 1, "jira", "JIRA", "", List(ApplicationVersion(
      Application.BuildNumber(100), "5.0", Modification(new Date, User.Id(1)), ApplicationVersionPublished)), ApplicationPublished))
      .run(site.context).unsafePerformIO()
    VendorStore[ApplicationContext].create(id => Vendor(Vendor.Id(id), createdBy = User.Id(3), name = "Frobs",
      email = "v@example.com", users = List(User.Id(3)))).flatMap(vendor => MPlugin.createPlugin[Kleisli[IO, ApplicationContext, +?]](
      Plugin(_, name = "Frob", pluginKey = "frob", vendorId = vendor._id, versions = List(v), latestPublished = Some(v),
        approval = PluginApproved))).run(site.context).unsafePerformIO()
  }

  @Test def pluginsAreListedShownGivenVersionsAndReviewed(): Unit = TestSite { site =>
    setUp(site)
    val (anon, connie, norm) = (new site.Client, site.as("connie", "x"), site.as("norm", "x"))
    // Fails with the body as message unless the status is 200, else yields the body.
    def body(path: String) = returning(anon.get("/rest/1.0/plugins" + path))(r => assertEquals(r.body, 200, r.code)).body
    val (list, frob) = (body(""), body("/frob"))
    assertTrue(list, list.contains("\"pluginKey\":\"frob\"") && list.contains("\"href\":\"/rest/1.0/plugins/popular\"") &&
      list.contains("\"count\":1"))
    assertTrue(frob, frob.contains("\"name\":\"Frob\"") && frob.contains("\"rel\":\"bayesian-recommendations\""))
    assertEquals(404, anon.get("/rest/1.0/plugins/nope").code)

    val put = "/rest/1.0/plugins/frob/build-number/8"
    // Access comes first: no login gives 401, a user outside the vendor 403.
    assertEquals(401, anon.json("PUT", put, "{\"version\":\"2.0\"}").code)
    assertEquals(403, norm.json("PUT", put, "{\"version\":\"2.0\"}").code)
    // Only then is the body validated, and a plain-text reason comes back with 400.
    val bad = connie.json("PUT", put, "{}")
    assertEquals((400, "version is required"), (bad.code, bad.body))
    val unknown = connie.json("PUT", put, "{\"version\":\"2.0\",\"status\":\"Public2\"}")
    assertEquals((400, "unknown status Public2"), (unknown.code, unknown.body))
    assertEquals(200, connie.json("PUT", put, "{\"version\":\"2.0\",\"status\":\"Public\",\"license\":\"bsd\"," +
      "\"links\":{\"binary\":\"http://example.com/frob.jar\"},\"compatibilities\":[{\"applicationName\":\"JIRA\",\"min\":\"5.0\"," +
      "\"max\":\"5.0\"}],\"releaseDate\":\"2012-03-04\",\"supportType\":\"vendor\",\"youtubeId\":\"yt\"," +
      "\"pluginSystemVersion\":\"three\",\"marketplaceType\":\"Free\"}").code)
    // A version is found by the one it follows: the update after 1.0 is build 8, with license,
    // support type and plugin system shown in their own casing.
    val v2 = body("/frob/version/1.0/update")
    for (s <- List("\"buildNumber\":8", "\"id\":\"bsd\"", "\"applicationName\":\"JIRA\"",
        "2012-03-04", "\"supportType\":\"Vendor\"", "\"youtubeId\":\"yt\"", "\"pluginSystemVersion\":\"Three\""))
      assertTrue(v2, v2.contains(s))
    // The download servlet redirects build 8 to the binary link given in the PUT.
    assertEquals(Some("http://example.com/frob.jar"), anon.get("/download/plugins/frob/version/8").header("Location"))
    assertEquals(404, anon.get("/rest/1.0/plugins/frob/version/2.0/update").code)
    assertEquals(200, connie.json("PUT", "/rest/1.0/plugins/frob/build-number/10", "{\"version\":\"3.0\",\"status\":\"Private\"}").code)
    // Build 10 is Private: it reads as 404 and is not offered as the update after 2.0.
    assertEquals((404, 404), (anon.get("/rest/1.0/plugins/frob/version/3.0").code, anon.get("/rest/1.0/plugins/frob/version/2.0/update").code))

    // A user outside the vendor can still post a review and gets 201.
    assertEquals(201, norm.json("POST", "/rest/1.0/plugins/frob/reviews", "{\"stars\":4,\"review\":\"Frobs well\"}").code)
    assertTrue(body("/frob/reviews").contains("\"review\":\"Frobs well\""))
  }

  @Test def uploadedArtifactsBecomeVersions(): Unit = TestSite { site =>
    setUp(site)
    val connie = site.as("connie", "x")
    def up(c: site.Client, bytes: Array[Byte]) = c.upload("/rest/1.0/uploads/artifact", "file", "h.jar", bytes)
    // A valid plugin jar whose key is org.example.hello.
    val jar = new com.atlassian.marketplace.io.PluginArtifactTest().plugin
    // Each call uploads again and cuts the numeric file id out of the body: from
    // ..."file":{"id":12,... it takes 12.
    def id = returning(up(connie, jar))(r => assertTrue(r.body, r.code == 200 && r.body.contains(
      "\"details\":{\"pluginKey\":\"org.example.hello\"}"))).body.split("\"file\":\\{\"id\":")(1).takeWhile(_.isDigit) // a new upload each time
    assertEquals(401, up(new site.Client, jar).code)
    // The jar may also be sent as a raw body with the file name in the query string.
    val raw = connie.send("POST", "/rest/1.0/uploads/artifact?file=h.jar", jar, "application/octet-stream")
    assertTrue(raw.body, raw.code == 200 && raw.body.contains("\"name\":\"h.jar\"") && raw.body.contains("org.example.hello"))
    val bad = up(connie, "hello".getBytes)
    assertEquals((400, "File was not a JAR, OBR, or XML descriptor"), (bad.code, bad.body))
    // A version can take its binary from an uploaded artifact referenced by id, and then shows a
    // binary link.
    assertEquals(200, connie.json("PUT", "/rest/1.0/plugins/frob/build-number/9", s"""{"version":"3.0","artifactId":$id}""").code)
    assertTrue(connie.get("/rest/1.0/plugins/frob/version/3.0").body.contains("\"rel\":\"binary\""))
    val del = "/rest/1.0/uploads/artifact/" + id
    // A user other than the uploader gets 403 on delete; the uploader gets 200.
    assertEquals((403, 200), (site.as("norm", "x").send("DELETE", del).code, connie.send("DELETE", del).code))
  }
}
