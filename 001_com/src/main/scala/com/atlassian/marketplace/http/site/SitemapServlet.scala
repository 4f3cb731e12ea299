/*
 * Serves a sitemap XML document on GET of the root path, produced by SitemapGenerator for the
 * given context, after setting an XML content type and public caching and expiry headers of 24
 * hours.
 */
package com.atlassian.marketplace.http.site

import scala.xml.Node
import com.atlassian.marketplace.{ OptionIO, pointK }
import com.atlassian.marketplace.http.ScalatraServletFunctions
import com.atlassian.marketplace.model._
import org.scala_tools.time.Imports._
import org.scalatra.ScalatraServlet
import scalaz.OptionT
import scalaz.effect.IO
import scalaz.syntax.monad._

/**
 * Servlet which generates a sitemap.xml for the application microsite.
 */
object SitemapServlet {
  def apply[C : ConfigManager : ConnectionManager : PluginStore : VendorStore](context: C) =
    new ScalatraServlet with ScalatraServletFunctions[C] {
      val ctx = context
      val ConnectionM = ConnectionManager[C]

      get("/") { sitemapXml }

      def sitemapXml: Node = runOrPass {
        // The steps are chained with flatMap, so the headers are set before generateMap runs; the
        // header actions are lifted into OptionT so every step shares the OptionIO type.
        pointK[OptionIO, C, Unit](
          response.setContentType("text/xml"))             flatMap (_ =>
        cacheFor(24.hours, publicly = true).liftMK[OptionT]) flatMap (_ =>
        expires(DateTime.now + 24.hours).liftMK[OptionT])    flatMap (_ =>
        SitemapGenerator.generateMap[C])
      }
    }
}
