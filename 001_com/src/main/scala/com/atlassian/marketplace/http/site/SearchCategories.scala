/*
 * Renders the category search page from the optional "app" and "cost" request parameters. It looks
 * up the application, then, for each category sorted by name, fetches matching approved plugins,
 * each paired with its tiny-icon link when one exists. Categories left with no plugins are
 * dropped. The rest become category representations with filter links and are passed to the
 * "search/categories" template, along with the published application reps and the cost options.
 * All effects run in the abstract monad M supplied by the context bounds.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.{MApplication, MApplicationPlugins, MCategory, MConfig, MPlugin}
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.http.FilterBy.Recent
import com.atlassian.marketplace.http.SoyDataFormatter.DefaultSoyDataFormatter
import com.atlassian.marketplace.http.{toSoyData, URL, Web}
import com.atlassian.marketplace.http.rest.representations.{CategoryEntryRep, CategoryRep, Link, LinkFactory, RepresentationFactory}
import com.atlassian.marketplace.model.{ApplicationSummary, Category, Cost, Plugin, PluginApproved}
import scalaz.{Monad, StreamT}
import scalaz.std.option._
import scalaz.syntax.monad._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}
import scalaz.syntax.std.option._
import scalaz.std.stream._

object SearchCategories {
  val filter = Recent

  def apply[M[+_]: Monad: Web: MConfig: MApplication: MApplicationPlugins: MCategory: MPlugin: Renderer]: M[String] = for {
    appKey <- Web.firstRqParam("app")
    // Sequencing gives M[Option[Option[...]]], and join flattens it, so a missing key and an
    // unknown key both end up as None.
    app <- appKey.map(MApplication.findApplicationSummaryByKey[M]).sequence.map(_.join)
    costS <- Web.firstRqParam("cost")
    // An unparseable cost becomes None for the query, while the raw string costS still feeds the
    // links and the selected cost.
    cost = costS >>= Cost.parse
    cats <- categories[M](app, cost)
    appRep <- app.map(RepresentationFactory.applicationSummaryRepresentor(_).representationM).sequence
    appReps <- getPublishedAppSummaryReps[M]
    // Categories whose plugin stream is empty are left off the page.
    catReps = cats.filter(!_._2.isEmpty).map(makeCategoryRep(app.map(_.key), costS, _))
    data = toSoyData(
      "applications" -> appReps,
      "categories" -> catReps,
      "costs" -> allCosts,
      "selectedApplication" -> appRep,
      "selectedCost" -> currentSelectedCost(costS)
    )(DefaultSoyDataFormatter)
    page <- Renderer.renderPage("search/categories", "categories" -> Renderer.renderSection[M]("categories").apply(data))
  } yield page

  private def categories[M[+_]: Monad: MConfig: MCategory: MPlugin](app: Option[ApplicationSummary], cost: Option[Cost]): M[Stream[(Category, Stream[(Plugin, Option[URL])])]] =
    for {
      cs <- MCategory.findAllCategories
      // Sorting fixes the page order, and sequence runs each category's plugin lookup in that
      // order, forcing its StreamT into a Stream.
      cps <- cs.sortBy(_.name).map(c => pluginsWithIcons[M](c, app, cost).toStream.map(c -> _)).sequence
    } yield cps

  private def pluginsWithIcons[M[+_]: Monad: MConfig: MCategory: MPlugin]
    (cat: Category, app: Option[ApplicationSummary], cost: Option[Cost]): StreamT[M, (Plugin, Option[URL])] =
    for {
      p <- StreamT.fromStream(plugins[M](cat, app, cost).map(_.xs))
      // The icon lookup is lifted into StreamT as a single step, so each plugin yields exactly one
      // pair, with None when it has no tiny icon.
      i <- p.icons.tiny.map(ti => LinkFactory.binaryLinkM[M](ti.fileName)).sequence.liftM[StreamT]
    } yield (p, i)

  // Up to three approved plugins of the category
  private def plugins[M[+_]: Monad: MPlugin](cat: Category, app: Option[ApplicationSummary], cost: Option[Cost]) =
    // Narrows the Recent filter's query to this category, approved status, and the given app id
    // and cost, where None for either is passed through unchanged.
    MPlugin.findSomePlugins(
      filter.query.copy(app = app.map(_._id), categories = Set(cat.name), approvalStatus = some(PluginApproved), cost = cost),
      QueryBounds(0, 3))

  private def makeCategoryRep(appKey: Option[String], cost: Option[String], t: (Category, Stream[(Plugin, Option[URL])])): CategoryRep =
    CategoryRep(
      links = List(Link(pluginsFilterLink(t._1.name, appKey, cost), "category-search")),
      name = t._1.name,
      description = t._1.description,
      entries = t._2.map(p => CategoryEntryRep(
        name = p._1.name,
        description = p._1.description,
        icon = p._2.map(_.toString),
        links = List(
          Link(URL("/").path(List("plugins", p._1.pluginKey)), "plugin")
        )
      ))
    )

  private def pluginsFilterLink(category: String, app: Option[String], cost: Option[String]): URL =
    // For example, app "jira", cost "free" and category "Admin" give
    // /plugins/app/jira?cost=free&category=Admin, and with no app or cost the result is
    // /plugins?category=Admin.
    URL("/").path(app.cata(s => List("plugins", "app", s), List("plugins"))
      ).query(cost.cata(c => List("cost" -> c, "category" -> category), List("category" -> category)):_*)
}
