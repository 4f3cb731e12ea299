/*
 * Starts the whole site through TestSite and checks that the home page, an unknown path and the
 * REST root each answer as served, and separately runs WebApp.main on a one-line config with a bad
 * port and checks what it prints.
 */
package com.atlassian.marketplace

import java.nio.file.{Files, Paths}
import org.junit.Assert._
import org.junit.Test

/** The server as the program starts it, with the example config pointed at the stand-ins. */
class WebAppTest {
  @Test def theSiteItsNotFoundPageAndTheRestRootAnswer(): Unit = TestSite { site =>
    val c = new site.Client
    val (home, missing, rest) = (c.get("/"), c.get("/no/such/page"), c.get("/rest/1.0/"))
    assertEquals(200, home.code)
    // The home page must link the stylesheet under localResourceBase, and the next line checks
    // that this same URL is actually served.
    assertTrue(home.body, home.body.contains(http.site.localResourceBase + "/css/main.css"))
    assertEquals(200, c.get(http.site.localResourceBase + "/css/main.css").code)
    assertEquals(404, missing.code)
    assertTrue(missing.body, missing.body contains "The page you were looking for cannot be found.")
    assertEquals(200, rest.code)
    assertTrue(rest.body, rest.body contains "\"rel\":\"plugins\"")
  }

  @Test def aConfigWithAMistakePrintsItsLinesAndStartsNothing(): Unit = {
    val file = Files.createTempFile("config", ".yml")
    Files.write(file, "port: x\n".getBytes("UTF-8"))
    val out = new java.io.ByteArrayOutputStream
    // Console.withOut captures what main prints; the expected start is the error header followed
    // by a tab-indented error line.
    Console.withOut(out)(WebApp.main(Array("--config=" + file)))
    assertTrue(out.toString, out.toString.startsWith("[error] Configuration errors:\n[error]\t"))
    Files.delete(file)
  }
}
