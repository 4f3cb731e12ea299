/*
 * Renders the advanced search page. It reads the request's first parameters and the paging bounds,
 * and searches plugins by text, application, category and cost within those bounds. The result is
 * turned into a page representation and rendered together with the search form, the results header
 * and the ten most popular past searches.
 */
package com.atlassian.marketplace.http.site.search

import com.atlassian.marketplace._
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.http.{toSoyData, Page, Web}
import com.atlassian.marketplace.http.site.{getPublishedAppSummaryReps, pageRepresentation, sortedCategoryNames, Renderer}
import com.atlassian.marketplace.model.Plugin
import com.atlassian.marketplace.search.SearchParams
import scalaz.Monad
import scalaz.syntax.monad._

/**
 * The search form with every filter; with any parameter given, its results.
 */
object AdvancedSearch {
  val url = "/search/advanced"

  def apply[M[+_]: Monad: Renderer: Web: MAuth: MDownloadTally: MApplication: MApplicationPlugins: MCategory: MPlugin: MVendor: MUser: MConfig: MSearch: MSearchHistory]: M[String] =
    for {
      // One value per parameter name. The same map feeds the search, the page representation and
      // the searchExecuted flag.
      params <- Web.firstRqParams[M]
      bounds <- Web.getBounds[M]
      q = params.get("q")
      r <- MSearch.findPlugins[M](SearchParams(text = q, application = params.get("application"),
        category = params.get("category"), cost = params.get("cost"), offset = bounds.offset, max = bounds.limit))
      // The page representation gets the current parameters along with the path segments, so any
      // links it builds can carry the same filters.
      ps <- pageRepresentation[M, Plugin](Page(r.pvs, bounds), List("search", "advanced"), Set.empty, params)
      appReps <- getPublishedAppSummaryReps[M]
      categories <- sortedCategoryNames[M]
      // Bounds of offset 0 and limit 10 keep at most ten entries, and only their query strings are
      // passed on.
      popular <- MSearchHistory.findPopularSearches[M](bounds = QueryBounds(0, 10)).map(_.xs.map(_.query))
      html <- Renderer.renderPage[M]("search/advanced",
        "queryString" -> q,
        "searchExecuted" -> params.headOption,
        "pluginList" -> Renderer.renderSection[M]("pluginList").apply(ps.toSoyData),
        "searchResultsHeader" -> Renderer.renderSection[M]("searchResultsHeader").apply(toSoyData("queryString" -> q)),
        "advancedSearchForm" -> Renderer.renderSection[M]("advancedSearchForm").apply(toSoyData(
          "queryString" -> q, "applications" -> appReps, "categories" -> categories)),
        "popularSearches" -> Renderer.renderSection[M]("searchPopular").apply(toSoyData("popular" -> popular)))
    } yield html
}
