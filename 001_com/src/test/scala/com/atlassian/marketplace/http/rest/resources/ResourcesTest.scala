/*
 * Checks the /rest/1.0 resources other than plugins in the full server from TestSite: applications
 * and their versions, vendors, users, notifications, reference data, statistics and the mac proxy.
 * withSite stores one application with build 100, a vendor whose only member is user 3, and two
 * plugins without versions, then passes the site and vendor to the test. Tests use anonymous,
 * admin, member and plain-user clients to check reads, 401 without login, 403 for the wrong user,
 * validation messages and the effect of writes.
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

/** The resources of /rest/1.0 but plugins, in the server as WebApp joins it, over JIRA and Frob and Gizmo of the vendor Frobs. */
class ResourcesTest {
  /**
   * Setup runs as one Kleisli on the site's context and completes before the test body starts.
   */
  def withSite(f: (TestSite, Vendor) => Unit): Unit = TestSite { site =>
    val vendor = (for {
      _ <- ApplicationStore[ApplicationContext].create(id => Application(Application.Id(id), 1, "jira", "JIRA", "", List(
        ApplicationVersion(Application.BuildNumber(100), "5.0", Modification(new Date, User.Id(1)), ApplicationVersionPublished)),
        ApplicationPublished))
      v <- VendorStore[ApplicationContext].create(id => Vendor(Vendor.Id(id), createdBy = User.Id(3), name = "Frobs",
        email = "v@example.com", users = List(User.Id(3))))
      // The key is the lower-cased name, so Frob gets frob, which the notification paths use.
      plugin = (n: String) => MPlugin.createPlugin[Kleisli[IO, ApplicationContext, +?]](Plugin(_, name = n, pluginKey = n.toLowerCase,
        vendorId = v._id, approval = PluginApproved))
      _ <- plugin("Frob")
      _ <- plugin("Gizmo")
    } yield v).run(site.context).unsafePerformIO()
    f(site, vendor)
  }
  /**
   * Asserts 200, then each part as a substring, with the body as the failure message.
   */
  def ok(r: TestSite.Response, parts: String*): Unit = {
    assertEquals(r.body, 200, r.code)
    parts foreach (p => assertTrue(r.body, r.body contains p))
  }
  val rest = "/rest/1.0"

  @Test def applicationsAndTheirVersions(): Unit = withSite { (site, _) =>
    val (anon, admin) = (new site.Client, site.as("admin", "x"))
    ok(anon.get(rest + "/applications"), "\"key\":\"jira\"", "\"href\":\"/rest/1.0/applications/jira\"")
    // With limit-versions=1 the only stored version, 5.0, still appears.
    ok(anon.get(rest + "/applications/jira?limit-versions=1"), "\"version\":\"5.0\"", "\"rel\":\"alternate\"")
    assertEquals(404, anon.get(rest + "/applications/nope").code)
    // Build 200 is not stored yet; the PUT creates it and the DELETE removes it again.
    val put = rest + "/applications/jira/200"
    val body = "{\"version\":\"6.0\",\"releaseDate\":\"2013-12-01\",\"status\":\"published\"}"
    assertEquals(401, anon.json("PUT", put, body).code)
    assertEquals(403, site.as("norm", "x").json("PUT", put, body).code)
    // An unknown status is refused with 400 and named in the body.
    val bad = admin.json("PUT", put, "{\"version\":\"6.0\",\"status\":\"gone\"}")
    assertEquals((400, "unknown status gone"), (bad.code, bad.body))
    assertEquals(200, admin.json("PUT", put, body).code)
    ok(anon.get(put), "\"version\":\"6.0\"", "\"buildNumber\":200")
    assertEquals(200, admin.send("DELETE", put).code)
    assertEquals(404, anon.get(put).code)
  }

  @Test def vendorsUsersAndNotifications(): Unit = withSite { (site, vendor) =>
    val (anon, connie, admin) = (new site.Client, site.as("connie", "x"), site.as("admin", "x"))
    val one = rest + "/vendors/" + vendor._id
    ok(anon.get(rest + "/vendors"), "\"name\":\"Frobs\"", "\"href\":\"" + one + "\"")
    ok(anon.get(one), "\"email\":\"v@example.com\"")
    assertEquals(401, anon.get(one + "/sales").code)
    assertEquals(403, site.as("norm", "x").get(one + "/sales").code)
    // The member sees no sales and a paging link starting at offset 0.
    ok(connie.get(one + "/sales"), "\"sales\":[]", "\"href\":\"" + one + "/sales?offset=0&limit=")

    assertEquals(401, anon.get(rest + "/users").code)
    // Listing users needs a login, but single users read anonymously and an unknown id gives 404.
    ok(admin.get(rest + "/users"), "\"email\":\"admin@example.com\"")
    ok(anon.get(rest + "/users/1"), "\"href\":\"/rest/1.0/users/1\"")
    assertEquals(404, anon.get(rest + "/users/99").code)

    // Watching is per user and plugin key: POST adds, DELETE removes and GET reports, so removing
    // frob leaves only gizmo listed.
    val watch = rest + "/notifications/frob"
    assertEquals(401, anon.send("POST", watch).code)
    ok(connie.get(watch), "\"watching\":false")
    ok(connie.send("POST", watch), "\"watching\":true")
    ok(connie.get(watch), "\"watching\":true", "\"href\":\"/plugins/frob\"")
    ok(connie.send("POST", rest + "/notifications/gizmo"), "\"watching\":true")
    ok(connie.get(rest + "/notifications"), "\"href\":\"/rest/1.0/notifications\"", "\"href\":\"/plugins/frob\"", "\"href\":\"/plugins/gizmo\"")
    ok(connie.send("DELETE", watch), "\"watching\":false")
    val watched = connie.get(rest + "/notifications")
    assertTrue(watched.body, watched.body.contains("\"href\":\"/plugins/gizmo\"") && !watched.body.contains("/plugins/frob"))
    assertEquals(401, anon.get(rest + "/notifications").code)
    ok(connie.get(watch), "\"watching\":false")
    // An unknown plugin key gives 404 even when logged in.
    assertEquals(404, connie.get(rest + "/notifications/nope").code)

    // Deleting the vendor needs a login; after the member deletes it, it reads as 404.
    assertEquals(401, anon.send("DELETE", one).code)
    assertEquals(200, connie.send("DELETE", one).code)
    assertEquals(404, anon.get(one).code)
  }

  @Test def referenceStatisticsAndTheMacProxy(): Unit = withSite { (site, _) =>
    val (anon, norm) = (new site.Client, site.as("norm", "x"))
    ok(anon.get(rest + "/reference"), "\"rel\":\"licenses\"")
    ok(anon.get(rest + "/reference/licenses"), "\"id\":\"asl\"")
    assertEquals(404, anon.get(rest + "/reference/nope").code)
    ok(anon.get(rest + "/statistics"), "\"href\":\"/rest/1.0/statistics/downloads\"")
    ok(anon.get(rest + "/statistics/downloads"), "\"monthsAgo\":[")
    ok(anon.get(rest + "/statistics/searches"), "\"searches\":[")
    // The mac proxy needs a login, and its response reports the method, the path after /mac, the
    // query params and the raw body.
    assertEquals(401, anon.send("POST", rest + "/mac/licenses").code)
    ok(norm.get(rest + "/mac/licenses?x=1"), "\"method\":\"GET\"", "\"path\":\"/licenses\"", "\"x\":\"1\"")
    ok(norm.json("POST", rest + "/mac/licenses", "{\"a\":1}"), "\"params\":{}", "\"body\":\"{\\\"a\\\":1}\"")
  }
}
