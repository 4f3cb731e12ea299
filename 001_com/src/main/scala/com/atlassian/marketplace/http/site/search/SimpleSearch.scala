/*
 * Renders the plugin search page from the request's query text, optional application filter and
 * paging bounds. The same bounds drive both the search offset and limit and the page
 * representation of the results. Around the result list it adds the published application
 * summaries for the filter form, the selected application, any spelling suggestion and recent
 * popular searches. Each piece is fetched in the monad in turn, then passed as Soy data to
 * separately rendered sections of one page template.
 */
package com.atlassian.marketplace.http.site.search

import com.atlassian.marketplace._
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.http.Web.getBounds
import com.atlassian.marketplace.http.{toSoyData, Page, URL, Web}
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory
import com.atlassian.marketplace.http.site.{getPublishedAppSummaryReps, pageRepresentation, Renderer}
import com.atlassian.marketplace.model.Plugin
import com.atlassian.marketplace.search.SearchParams
import scalaz.Monad
import scalaz.std.option._
import scalaz.syntax.monad._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}

/**
 * Handles requests for the basic plugin search.
 */
object SimpleSearch
{
  val pathTemplate = "/search"
  /**
   * The template has no placeholders, so it serves directly as the link base for suggestions.
   */
  val url = pathTemplate

  def apply[M[+_]: Monad: Renderer: Web: MAuth: MDownloadTally: MApplication: MApplicationPlugins: MPlugin: MVendor: MUser: MConfig: MSearch: MSearchHistory]: M[String] =
    for {
      q <- Web.firstRqParam[M]("q")
      application <- Web.firstRqParam[M]("application")
      bounds <- getBounds[M]
      sparams = SearchParams(
        text = q,
        application = application,
        offset = bounds.offset,
        max = bounds.limit
      )
      r <- MSearch.findPlugins[M](sparams)
      // Reusing the request bounds keeps the page metadata consistent with the offset and limit
      // the search ran with.
      ps <- Web.firstRqParams[M] >>= { params => pageRepresentation[M, Plugin](Page(r.pvs, bounds), List("search"), Set.empty, params) }
      appReps <- getPublishedAppSummaryReps[M]
      // Sequencing turns the optional key into an effect yielding an Option, and join flattens the
      // nested Option, so an absent parameter and an unknown key both give None.
      app <- (application map { key => MApplication.findApplicationSummaryByKey[M](key) }).sequence.map(_.join)
      appRep <- (app map { summary => RepresentationFactory.applicationSummaryRepresentor(summary).representationM[M] }).sequence
      // A suggestion links back to this same search URL with q replaced by the suggested text.
      suggestion = r.suggestion map { s => Map("q" -> s, "uri" -> URL(url).query(List("q" -> s))) }
      // Popular searches use fixed bounds rather than the request's paging, so they do not change
      // as the user pages through results.
      popular <- MSearchHistory.findPopularSearches[M](bounds = QueryBounds(0, 10)).map(_.xs.map(_.query))
      html <- Renderer.renderPage[M]("search/search",
        "queryString" -> q,
        "application" -> application,
        "pluginList" -> Renderer.renderSection[M]("pluginList").apply(ps.toSoyData),
        "searchResultsHeader" -> Renderer.renderSection[M]("searchResultsHeader").apply(toSoyData(
          "queryString" -> q,
          "suggestion" -> suggestion
        )),
        "popularSearches" -> Renderer.renderSection[M]("searchPopular").apply(toSoyData(
          "popular" -> popular
        )),
        "searchFiltersForm" -> Renderer.renderSection[M]("searchFiltersForm").apply(toSoyData(
          "queryString" -> q,
          "selectedApplication" -> appRep,
          "applications" -> appReps
        )))
    } yield html
}
