package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.TestSite
import org.junit.Assert._
import org.junit.Test

/** /admin through the running server: applications and marketing labels kept by an admin, others kept out. */
class AdminTest {
  @Test def anAdminKeepsApplicationsAndLabelsAndOthersAreKeptOut(): Unit = TestSite { site =>
    def login(u: String) = { val c = new site.Client; c.form("POST", "/login", "username" -> u, "password" -> u); c }
    val (a, norm) = (login("admin"), login("norm"))
    assertTrue(new site.Client().get("/admin").header("Location").exists(_ endsWith "/login"))
    assertEquals(404, norm.get("/admin/applications").code)
    val token = "name=\"atl_token\" value=\"([^\"]+)\"".r.findFirstMatchIn(a.get("/admin/applications").body).get.group(1)
    def post(path: String, fields: (String, String)*) = assertEquals(302, a.form("POST", path, ("atl_token" -> token) +: fields: _*).code)
    def page(path: String) = { val r = a.get(path); assertEquals(200, r.code); r.body }
    post("/admin/applications", "name" -> "Frob", "introduction" -> "i", "key" -> "frob", "sortorder" -> "1",
      "publishedStatus" -> "published", "buildNumber" -> "100", "version" -> "1.0", "appVersionStatus" -> "published")
    post("/admin/applications/frob/versions", "buildNumber" -> "200", "version" -> "2.0", "appVersionStatus" -> "published")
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
}
