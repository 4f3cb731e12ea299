/*
 * Serves a plain-text robots.txt from the servlet root, with a sitemap line built from the
 * configured base URI. The body comes from an OptionT comprehension that also sets the content
 * type and a day of public caching.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.http.ScalatraServletFunctions
import com.atlassian.marketplace.model.{ConfigManager, ConnectionManager}
import com.atlassian.marketplace.{OptionIO, optionToOptionIO, pointK}
import org.scala_tools.time.Imports._
import org.scalatra.ScalatraServlet
import scalaz.OptionT
import scalaz.syntax.show._

object RobotsServlet {

  def apply[C : ConfigManager : ConnectionManager](context: C) =
    new ScalatraServlet with ScalatraServletFunctions[C] {
      implicit val ctx = context
      val ConnectionM = ConnectionManager[C]

      def robotsTxt: String =
        runOrPass(for {
          // An absent base URI short-circuits the comprehension, so none of the later headers are
          // set and no body is yielded.
          baseUri <- ConfigManager[C].baseUri.mapK(optionToOptionIO)
          _ <- pointK[OptionIO, C, Unit](response.setContentType("text/plain"))
          // Publicly cacheable for a day
          _ <- cacheFor[C](24.hours, publicly = true).liftMK[OptionT]
          // The Expires header is a day after the request time, matching the cache lifetime set
          // just above.
          _ <- expires(DateTime.now + 24.hours).liftMK[OptionT]
        } yield """Sitemap: %ssitemap.xml

User-agent: *
Disallow: /server/
Disallow: /rest/
Disallow: /download/
Disallow: /admin/
Disallow: /manage/
""".format(baseUri.shows))

      get("/") {
        robotsTxt
      }
    }
}
