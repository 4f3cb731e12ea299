/*
 * Checks a REST route both ways, the JSON body reader of ScalatraFunctions, and a JSON round trip.
 * Categories.byApp decodes path segments into an HList and builds its URL with the argument
 * percent-encoded. parseJson yields the value, or a Halt with 400 whose body lists the errors as
 * JSON. A Link's JSON renders the same after being parsed back.
 */
package com.atlassian.marketplace.http

import com.atlassian.marketplace.http.rest.representations.{Link, LinkFactory, RepresentationParser}
import com.atlassian.marketplace.http.rest.resources.Categories
import net.debasishg.sjson.json.DefaultProtocol._
import org.junit.Assert._
import org.junit.Test
import scalaz.{-\/, \/-}

/** A REST route's path matched and its URL built back; a request body read from JSON, or refused with errors written as JSON. */
class RoutesAndJsonTest {
  @Test def aRoutePathDecodesItsArgumentAndBuildsItsUrlBack(): Unit = {
    assertEquals("Some(HCons(jira,HNil))", Categories.byApp.decode(List("categories", "app", "jira")).toString)
    // Without the app segment the path does not match, giving None.
    assertEquals(None, Categories.byApp.decode(List("categories", "jira")))
    assertEquals("/rest/1.0/categories/app/a%20b", Categories.byApp("a b").toString)
  }

  @Test def aJsonBodyIsReadOrRefusedWith400AndItsErrors(): Unit = {
    // A unit context and a null ConnectionM are all parseJson needs for these cases.
    val f = new ScalatraFunctions[Unit] { def ctx = (); def ConnectionM = null }
    def parse(s: String) = f.parseJson[Map[String, List[String]]](s).run(()).run.unsafePerformIO
    assertEquals(\/-(Map("a" -> List("b", "c"))), parse("""{"a": ["b", "c"]}"""))
    // A number where a list of strings is expected is refused.
    parse("""{"a": 1}""") match {
      case -\/(Some(f.Halt(400, Some(body)))) => assertTrue(body, body.startsWith("""{"errors":["""))
      case r => fail(r.toString)
    }
  }

  @Test def aRepresentationsJsonIsReadBack(): Unit = {
    val link = Link(LinkFactory.rest("plugins"), "self")
    assertEquals(link.asJson, RepresentationParser.parse[Link](link.asJson).asJson)
  }
}
