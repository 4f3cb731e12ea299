/*
 * Renders the homepage, either as a whole page or, with ESI on, as a frame page whose body is
 * fetched separately. body collects a page of plugin summaries, the total plugin count, approved
 * banners, the filter choices and several pre-rendered sidebar sections into one homepage
 * template. The template wrapping is left to the render function it is given, so the same body can
 * be rendered with or without the layout.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace._
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.http.{toSoyData, FilterBy, Page, Web}
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory
import com.atlassian.marketplace.model.{BannerApproved, Plugin, PluginSummary}
import scalaz.Monad
import scalaz.std.list._
import scalaz.std.stream._
import scalaz.syntax.monad._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}

/**
 * The homepage; with ESI on, a frame whose body the ESI server fetches from `esiPath` (rendered without the layout).
 */
object Homepage {
  val esiPath = "/esi/home-body"

  def apply[M[+_]: Monad: Web: Renderer: MAuth: MApplication: MApplicationPlugins: MCategory: MConfig: MDownloadTally: MMarketingLabel: MPlugin: MUser: MVendor]: M[String] =
    // Without ESI, the body is rendered with renderPage, so it gets the full page layout.
    MConfig.configEsi[M] >>= (esi => if (esi) Renderer.renderPage[M]("plugin/homepage-esi") else body[M](Renderer.renderPage[M](_, _: _*)))

  def body[M[+_]: Monad: Web: Renderer: MAuth: MApplication: MApplicationPlugins: MCategory: MConfig: MDownloadTally: MMarketingLabel: MPlugin: MUser: MVendor]
    (render: (String, Seq[(String, Any)]) => M[String]): M[String] =
    for {
      bounds <- Web.getBounds[M]
      cursor <- MPlugin.findSomePluginSummaries[M](FilterBy.All.query, bounds)
      // Each summary keeps only its latest published versions, while the cursor's total count
      // stays as it was so the page links still count every plugin.
      ps <- pageRepresentation[M, PluginSummary](Page(Cursor(Plugin.latestPublishedVersions(cursor.xs), cursor.count), bounds), List("plugins"), Set.empty)
      // Counts all the plugins the query matches; the page shows this as allAddonsCount.
      count <- MPlugin.findAllPluginsCount[M](FilterBy.All.query)
      // Takes the first ten approved banners. For each one it builds the listing and the image
      // together, using the carousel image when there is one and the plain image otherwise.
      banners <- MPlugin.findBanners[M](FilterBy.All.query.copy(bannerApproval = Some(BannerApproved)), QueryBounds(0, 10)) >>= (_.xs.toList traverse { b =>
        (RepresentationFactory.pluginListingToRepresentor(b.pluginListing).representationM[M] |@| RepresentationFactory.imageRepM[M](b.banner.carouselImage getOrElse b.banner.image))((l, i) => Map("plugin" -> l, "image" -> i)) })
      appReps <- getPublishedAppSummaryReps[M]
      categories <- sortedCategoryNames[M]
      trending <- renderTrending[M]
      recent <- renderRecentlyUpdated[M]
      top <- renderTopGrossing[M]
      labels <- renderMarketingLabelsSidebar[M]
      apps <- renderApplicationGrid[M]
      cats <- renderCategoryGrid[M]
      // Each section is rendered with its own data before being handed to the page, and
      // "application" is None because the homepage belongs to no application.
      page <- render("plugin/homepage", Seq("pluginList" -> Renderer.renderSection[M]("pluginList").apply(ps.toSoyData),
        "trending" -> trending, "recentlyUpdated" -> recent, "topGrossing" -> top, "marketingLabels" -> labels,
        "applicationGrid" -> apps, "categoryGrid" -> cats, "application" -> None, "allAddonsCount" -> count,
        "bannerCarousel" -> Renderer.renderSection[M]("bannerCarousel").apply(toSoyData("banners" -> banners)),
        "pluginFiltersForm" -> Renderer.renderSection[M]("pluginFiltersForm").apply(toSoyData(
          "applications" -> appReps, "categories" -> categories, "costs" -> allCosts))))
    } yield page
}
