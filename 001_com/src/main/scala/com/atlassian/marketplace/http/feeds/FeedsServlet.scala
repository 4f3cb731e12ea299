/*
 * Builds a Scalatra servlet that serves plugin feeds and a recent-review feed as XML rendered from
 * Soy templates. Each route passes a computation to run that first sets a one-hour cache, then
 * reads from the context's stores, turns the results into representations and renders a named
 * template with them. All routes share one compiled template set, built lazily. The plugin routes
 * differ only in the feed type and template name they pass to createPluginFeed.
 */
package com.atlassian.marketplace.http.feeds

import java.util.Date

import com.atlassian.marketplace.auth.Authentication
import com.atlassian.marketplace.collectK
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.files.FileStore
import com.atlassian.marketplace.http.{ScalatraServletFunctions, SoyDataFormatter, paginate, pluginQueryFrom, toSoyData}
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory
import com.atlassian.marketplace.model.stats.DownloadTallyStore
import com.atlassian.marketplace.model.{Plugin, _}
import com.atlassian.marketplace.search.Search
import com.atlassian.marketplace.soy.AmktFunctionsModule
import com.google.inject.Guice
import com.google.template.soy.{SoyFileSet, SoyModule}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.scala_tools.time.Imports._
import org.scalatra.ScalatraServlet
import scalaz._
import Scalaz._

object FeedsServlet {
  /**
   * C must have an instance of every listed store and manager, which the routes look up as
   * ReviewStore[C], PluginStore[C] and ConfigManager[C].
   */
  def apply[C : ConnectionManager : Search : Authentication : DownloadTallyStore : PluginStore : ApplicationStore : ApplicationPluginsStore : FileStore : CountryStore : VendorStore : UserStore : DownloadStore : ReviewStore : ConfigManager](context: C) = {
    new ScalatraServlet with ScalatraServletFunctions[C] {
      val ctx = context
      val ConnectionM = ConnectionManager[C]

      val atomFeedTemplate: String = "com.atlassian.marketplace.feeds.atomPlugins"
      val wacRssFeedTemplate: String = "com.atlassian.marketplace.feeds.wacRssPlugins"
      val rssDateFormat = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss zzz")

      // Being lazy, the templates are compiled on the first request that renders one, so a missing
      // or broken feeds/feeds.soy fails that request rather than servlet creation.
      lazy val tofu = {
        val injector = Guice.createInjector(new SoyModule, new AmktFunctionsModule)
        val builder = injector.getInstance(classOf[SoyFileSet.Builder])
        builder.add(FeedsServlet.getClass.getClassLoader.getResource("feeds/feeds.soy")).build.compileToTofu
      }
      
      def reviewFeed = for {
        _ <- cacheFor(1.hour)
        rs <- collectK(ReviewStore[C].findRecent)
        // Only the first page under the default bounds is rendered, however many reviews
        // findRecent returns.
        pg = paginate(rs, QueryBounds.default).elts.toList
        // sequenceU turns the list of per-review results into one result holding a list, so a
        // single failing representation fails the whole feed.
        reps <- pg map (RepresentationFactory.reviewToRepresentor(_).representation(none)) sequenceU
      } yield tofu.newRenderer("com.atlassian.marketplace.feeds.reviews").
        setData(toSoyData("reviews" -> reps)).render
      
      private def createPluginFeed(feed: FeedType, templateName: String) = {
        // formats dates the way RSS expects them
        object RssFormatter extends SoyDataFormatter {
          /**
           * As a partial function it matches only DateTime values.
           */
          val apply: PartialFunction[Any, AnyRef] = {
            case dt: DateTime => rssDateFormat.print(dt)
          }
        }
        
        def baseUri: Option[String] =
          ConfigManager[C].baseUri(ctx).map(_.toURI.toString).map (s =>
            // strip a trailing slash, if any
            if (s.endsWith("/")) s.substring(0, s.length - 1)
            else s
          )

        // uri and rssUri keep the request's query string, so they point back to the same filtered
        // feed; with no configured base URI, baseUri is rendered as an empty string.
        for {
          _ <- cacheFor(1.hour)
          ps <- PluginStore[C].findSomeSummary(pluginQueryFrom(feed.filter, multiParams))
          reps <- Plugin.latestPublishedVersions(ps.xs) map (RepresentationFactory.pluginSummaryAndVersionToRepresentor(_).summaryRepresentation(none)) sequenceU
        } yield tofu.newRenderer(templateName).
          setData(toSoyData(
              "plugins" -> feed.transformItems(reps.toList),
              "title" -> feed.title,
              "subtitle" -> feed.subtitle,
              "uri" -> (if (request.getQueryString != null) feed.webUri + "?" + request.getQueryString else feed.webUri),
              "rssUri" -> (if (request.getQueryString != null) request.getRequestURI + "?" + request.getQueryString else request.getRequestURI),
              "baseUri" -> (baseUri getOrElse ""),
              "pubDate" -> new Date
          )(RssFormatter)).render
      }

      // Every response defaults to XML; notFound overrides this for unmatched paths.
      before() {
        contentType = "application/xml"
      }

      get("/plugin") {
        run(createPluginFeed(FeedType.Recent, atomFeedTemplate))
      }

      get("/internal/plugins/recent") {
        run(createPluginFeed(FeedType.WacRecent, wacRssFeedTemplate))
      }

      get("/internal/plugins/popular") {
        run(createPluginFeed(FeedType.WacPopular, wacRssFeedTemplate))
      }

      get("/internal/plugins/topGrossing") {
        run(createPluginFeed(FeedType.WacTopGrossing, wacRssFeedTemplate))
      }

      get("/review") {
        run(reviewFeed)
      }

      // Unmatched paths get an HTML-typed 404 with no body written here.
      notFound {
        contentType = "text/html"
        response.setStatus(404)
      }
    }
  }
}
