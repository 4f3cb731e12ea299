/*
 * Builds the HTML page that lists plugins, filtered by a FilterBy and optionally limited to one
 * application. byApp resolves the application from the "key" request parameter and passes it to
 * apply. apply turns request parameters into a plugin query, fetches one bounded page of summaries
 * and hands it to renderPluginList, which collects filter-form data and renders the
 * "plugin/plugin-list" template. Each step runs in an abstract monad M, whose context bounds
 * supply request access, rendering, auth and store lookups.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.http.rest.representations.RepresentationFactory

import scalaz.{Monad, OptionT}
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.{Cursor, MApplication, MApplicationPlugins, MAuth, MCategory, MConfig, MDownloadTally, MMarketingLabel, MPlugin, MUser, MVendor}

object PluginListing {
  import Web._
  import scalaz.std.option._
  import scalaz.std.stream._
  import scalaz.syntax.std.option._
  import scalaz.syntax.monad._    // for >>=
  import scalaz.syntax.traverse.{ToFunctorOps => _, _} // for sequence

  def apply[M[+_]: Monad : Web : Renderer : MAuth : MDownloadTally : MCategory : MApplication : MApplicationPlugins : MPlugin : MVendor : MUser : MConfig : MMarketingLabel]
    (filter: FilterBy, app: Option[Application] = None): M[String] =
  {
    for {
      // the "label" parameter is used when no "category" parameter is given
      category <- new OptionT(firstRqParam[M]("category")).orElse(new OptionT(firstRqParam[M]("label"))).run
      bounds <- getBounds[M]
      cost <- firstRqParam[M]("cost")
      marketingLabel <- firstRqParam[M]("marketingLabel")
      params <- rqParams[M]
      basicQuery = pluginQueryFrom(filter, params)
      // Overrides the parsed query: the app id comes from the given application and an unparseable
      // cost becomes None. A "marketingLabel" parameter is added to the labels already parsed, so
      // labels {a} plus parameter b give {a, b}; without the parameter the set is unchanged.
      pq = basicQuery.copy(app = app.map(_._id), cost = cost.flatMap(Cost.parse), marketingLabels = marketingLabel.cata(Set(_) ++ basicQuery.marketingLabels, basicQuery.marketingLabels))
      cursor <- MPlugin.findSomePluginSummaries[M](pq, bounds)
      // Note, we always show only the latest published version of each plugin
      rep <- renderPluginList[M](Page(new Cursor(Plugin.latestPublishedVersions(cursor.xs), cursor.count), bounds), filter, app, cost,
        selectedMarketingLabel = marketingLabel, path = app.toList.flatMap(a => List("app", a.key)) ++ filter.key, selectedCategory = category)
    } yield rep
  }

  def byApp[M[+_]: Monad : Web : Renderer : MAuth : MDownloadTally : MCategory : MApplication : MApplicationPlugins : MPlugin : MVendor : MUser : MConfig : MMarketingLabel]
    (filter: FilterBy): M[String] =
  {
    for {
      // Requires a "key" parameter, because Option.get throws NoSuchElementException when it is
      // absent.
      key <- firstRqParam[M]("key") map (_.get)
      app <- MApplication.findApplicationByKey[M](key).orPass
      rep <- apply[M](filter, some(app))
    } yield rep
  }

  private def renderPluginList[M[+_]: Monad : Web : Renderer : MAuth : MCategory : MDownloadTally : MApplication : MApplicationPlugins : MPlugin : MVendor : MUser : MConfig : MMarketingLabel]
    (plugins: Page[(PluginSummary, PluginVersion)],
     filter: FilterBy,
     selectedApp: Option[Application] = None,
     selectedCost: Option[String],
     path: List[String] = Nil,
     selectedCategory: Option[String],
     selectedMarketingLabel: Option[String]): M[String] =
   for {
     params <- firstRqParams[M]
     // A selected category becomes a one-element set; otherwise the set is empty.
     ps <- pageRepresentation[M, PluginSummary](plugins, path, selectedCategory.map(Set(_)).getOrElse(Set.empty[String]), params, filter.key)
     acc <- MAuth.authAccount[M]
     // sequence turns Option[M[rep]] into M[Option[rep]], so the representation is only built when
     // an application is selected.
     selectedAppRep <- selectedApp.map(RepresentationFactory.applicationRepresentor(_).representationM[M](acc)).sequence
     appReps <- getPublishedAppSummaryReps[M]
     categories <- sortedCategoryNames[M]
     // join flattens the nested Option, so the description is None when there is no parameter and
     // also when the label key is not found.
     marketingDescription <- selectedMarketingLabel.map(MMarketingLabel.findMarketingLabelByKey[M](_)).sequence.map(_.join.map(_.description))
     filterData = toSoyData(
         "applications" -> appReps,
         "categories" -> categories,
         "costs" -> allCosts,
         "selectedFilter" -> some(filter.key),
         "selectedApplication" -> selectedAppRep,
         "selectedCost" -> currentSelectedCost(selectedCost),
         "selectedCategory" -> selectedCategory,
         "selectedMarketingLabel" -> selectedMarketingLabel)
     // The list and the filter form are each rendered as sections first, then embedded in the
     // page.
     page <- Renderer.renderPage[M]("plugin/plugin-list",
         "pluginList" -> Renderer.renderSection[M]("pluginList").apply(ps.toSoyData),
         "selectedMarketingLabel" -> selectedMarketingLabel,
         "applications" -> appReps,
         "selectedCategory" -> selectedCategory,
         "selectedApplication" -> selectedApp,
         "marketingDescription" -> marketingDescription,
         "filterType" -> some(filter.name),
         "pluginFiltersForm" -> Renderer.renderSection[M]("pluginFiltersForm").apply(filterData))
   } yield page
}
