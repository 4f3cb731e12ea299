/*
 * Builds page data and server-rendered sections for the marketplace site, each as a computation in
 * an abstract effect M whose abilities (auth, config, plugin and category lookups, rendering,
 * email) come in as type-class evidence. Most functions fetch entities, turn each into a
 * representation through RepresentationFactory, and pass the result as soy data to a named
 * template section or email. Stream-valued queries are walked with StreamT so per-item effectful
 * lookups stay inside M, then gathered with toStream. It also handles login redirects, resource
 * paths, cost filter options and mailing plugin watchers about a new version.
 */
package com.atlassian.marketplace.http

import bigtop.core.Url
import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.external.hamlet.HamsPricing
import com.atlassian.marketplace.gen._
import com.atlassian.marketplace.http.SoyDataFormatter.DefaultSoyDataFormatter
import com.atlassian.marketplace.http.rest.representations._
import com.atlassian.marketplace.http.site.Renderer
import com.atlassian.marketplace.model.{Cost, _}

import scala.collection.immutable.Iterable
import scalaz._
import scalaz.std.option._
import scalaz.std.stream._
import scalaz.syntax.monadPlus._
import scalaz.syntax.show._
import scalaz.syntax.std.option._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}

package object site {

  /**
   * The versioned static path gets the CloudFront base URI as a prefix when one is configured.
   * With none, the prefix is empty, so the result matches localResourceBase.
   */
  def resourceBase[M[+_]: Functor: MConfig]: M[String] =
    for {
      cloudfront <- MConfig.configCloudfront
      resourceBaseUri = cloudfront.map(_.baseUri.shows).getOrElse("")
    } yield "%s/s/%s".format(resourceBaseUri, Properties.version)

  val localResourceBase: String = "/s/%s".format(Properties.version)

  def accountOrRedirect[M[+_]: Monad: Web: MAuth]: M[Account] =
    for {
      o <- MAuth.authAccount
      // The None branch answers with a 302 to /login through finishWith instead of yielding an
      // account.
      a <- o.cata(_.point[M], Web[M].finishWith(302, List("Location" -> "/login")))
    } yield a

  def redirectIfAuthenticated[M[+_]: Monad: Web: MAuth]: M[Unit] =
    // ifM runs the redirect to "/" only when isAuthenticated gives true; otherwise it yields unit.
    MAuth.isAuthenticated[M].ifM(Web.redirect[M]("/"), ().point[M])

  def pageRepresentation[M[+_]: Monad: MAuth: MDownloadTally: MApplication: MApplicationPlugins:
                            MPlugin: MVendor: MUser: MConfig: Web, P: ToPluginSummary]
      (plugins: Page[(P, PluginVersion)], path: List[String], categories: Set[String],
          params: Map[String, String] = Map(), selectedFilter: Option[String] = none):
        M[PluginSummaryCollectionRep] =
    for {
      account ← MAuth.authAccount
      // Each plugin becomes a summary but stays paired with its version, because the linker and
      // the representor both take (summary, version) pairs.
      ps = plugins map (pv => (ToPluginSummary[P].toPluginSummary(pv._1), pv._2))
      // Paging links are built from the first value of each request parameter, shaped by the given
      // path and categories.
      links ← Web.firstRqParams map (LinkFactory.pagedPluginSummaryCollectionToLinker(ps).linksMap(path, categories, _))
      // Every entry is given none as its pricing, so no price data reaches the representation.
      rep ← RepresentationFactory.pagedPluginSummaryCollectionRepresentor(
              ps map { case (s, v) => (s, v, none[HamsPricing]) } // price
            ).summaryRepresentationM(account, links, selectedFilter)
    } yield rep

  def renderTrending[M[+_]: Monad: Renderer: MConfig: MPlugin]: M[String] =
    for {
      pps ← MPlugin.findTrendingPluginListings(QueryBounds(0, 5))
      // Trending uses the collection representor, while the recently updated and top grossing
      // sections represent each listing separately under a "plugins" key.
      trending ← RepresentationFactory.pluginListingCollectionToRepresentor(pps.xs.toList).representationM
    } yield Renderer.renderSection[M]("trending").apply(trending.toSoyData)

  def renderRecentlyUpdated[M[+_]: Monad: Renderer: MConfig: MPlugin]: M[String] =
    for {
      rups <- MPlugin.findRecentlyUpdatedPluginListings(QueryBounds(0, 5))
      // sequence turns the stream of per-listing M computations into a single M of a stream.
      reps <- rups.xs map { listing =>
        RepresentationFactory.pluginListingToRepresentor(listing).representationM
      } sequence
    } yield Renderer.renderSection[M]("recentlyUpdated").apply(
      toSoyData("plugins" -> reps)(DefaultSoyDataFormatter))

  def renderMarketingLabelsSidebar[M[+_]: Monad: Renderer: MConfig: MMarketingLabel]: M[String] =
    for {
      labels <- MMarketingLabel.findAllMarketingLabels
      // Only labels with display set are represented; hidden labels are dropped before any
      // representation work runs.
      marketingLabels <- (labels filter { _.display } map { l =>
        RepresentationFactory.marketingLabelToRepresentor(l).representationM
      }) sequence
    } yield Renderer.renderSection[M]("marketingLabelsSidebar").apply(
      toSoyData("labels" -> marketingLabels)(DefaultSoyDataFormatter))

  def renderTopGrossing[M[+_]: Monad: Renderer: MConfig: MPlugin]: M[String] =
    for {
      tgps <- MPlugin.findTopGrossingPluginListings(QueryBounds(0, 5))
      topGrossing <- tgps.xs map { listing =>
        RepresentationFactory.pluginListingToRepresentor(listing).representationM
      } sequence
    } yield Renderer.renderSection[M]("topGrossing").apply(
      toSoyData("plugins" -> topGrossing)(DefaultSoyDataFormatter))

  def renderCategoryGrid[M[+_]: Monad: Renderer: MCategory: MPlugin: MConfig]: M[String] = {
    // Builds the extra "All Categories" tile linking to /categories with a 56 by 56 PNG icon and
    // the given count.
    def makeAllCategoriesEntryRep(allCategoriesIcon: Url, numCategories: Int): CategoryGridEntryRep =
      new CategoryGridEntryRep(
        links = List(Link(URL("/").path(List("categories")), "category-search")),
        name = "All Categories ",
        icon = new ImageRep(links = List(Link(allCategoriesIcon, "binary", some("image/png"))),
          width = 56,
          height = 56,
          altText = some("All Categories icon")),
        count = numCategories )

    for {
      // The order is randomized, so take(8) below can show different categories on each render.
      categories <- MCategory.findAllCategoriesRandomized
      categoryGridEntries <- categories map {category =>
        RepresentationFactory.categoryGridEntryRepresentor(category).representationM
      } sequence;
      allCategoriesIcon <- LinkFactory.binaryLinkM[M]("all-categories.png")
      // Entries with a zero count are dropped before the tile count is taken. For example, 12
      // categories with 3 empty give 9 entries: 8 are shown, plus an All Categories tile reporting
      // 9.
      nonEmptyCategoryGridEntries = categoryGridEntries filter (_.count != 0)
      allCategoriesEntry = makeAllCategoriesEntryRep(allCategoriesIcon, nonEmptyCategoryGridEntries.length)
    } yield Renderer.renderSection[M]("categoryGrid").apply(
      toSoyData("categories" -> (nonEmptyCategoryGridEntries.take(8) :+ allCategoriesEntry))(DefaultSoyDataFormatter))
  }

  def renderApplicationGrid[M[+_]: Monad: Renderer: MConfig: MApplication: MApplicationPlugins: MPlugin]: M[String] = {
    def rep(app: ApplicationSummary): StreamT[M, ApplicationGridRep] = {
      // An application without grid plugins yields nothing, so no heading with an empty box gets rendered
      val ms: M[Stream[ApplicationGridRep]] =
        // The grid plugins come from a marketing label derived from the app key; for example, app
        // key "jira" looks up "jira-grid".
        MPlugin.findPluginGridForMarketingLabel("%s-grid".format(app.key)) flatMap { ps =>
          if (ps.isEmpty)
            Stream.empty.point[M]
          else
            // The grid holds at most eight plugins per application.
            RepresentationFactory.applicationGridRepresentor((app, ps.take(8).toList))
              .representationM map (_.point[Stream])
        }
      // fromStream lifts the M of a Stream into StreamT, so the flatMap in applicationGridReps
      // joins each app's zero or one entry.
      StreamT.fromStream(ms)
    }

    def applicationGridReps: StreamT[M, ApplicationGridRep] =
      StreamT.fromStream(MApplication.findAllApplicationSummariesWithStatus(ApplicationPublished))
        .flatMap(rep)

    for {
      // toStream runs every per-application lookup and gathers the results into one Stream before
      // the resource base is read.
      rs <- applicationGridReps.toStream
      rb <- resourceBase[M]
    } yield Renderer.renderSection[M]("applicationGrid").apply(
      toSoyData("appPlugins" -> rs, "resourceBase" -> rb)(DefaultSoyDataFormatter))
  }

  def getPublishedAppReps[M[+_]: Monad: MAuth: MApplication: MApplicationPlugins: MConfig]: M[Stream[ApplicationRep]] = {
    def publishedAppReps: StreamT[M, ApplicationRep] = {
      for {
        a <- StreamT.fromStream[M, Application](
               MApplication.findAllApplicationsWithStatus(ApplicationPublished))
        // The account lookup runs again for each application. liftM makes each single
        // representation one element of the StreamT.
        r <- (MAuth.authAccount >>= (RepresentationFactory.applicationRepresentor(a).representationM(_))).liftM[StreamT]
      } yield r
    }
    publishedAppReps.toStream
  }

  def getPublishedAppSummaryReps[M[+_]: Monad: MApplication: MApplicationPlugins: MConfig]: M[Stream[ApplicationSummaryRep]] = {
    def publishedAppSummaryReps: StreamT[M, ApplicationSummaryRep] = {
      for {
        a <- StreamT.fromStream[M, ApplicationSummary](
               MApplication.findAllApplicationSummariesWithStatus(ApplicationPublished))
        r <- RepresentationFactory.applicationSummaryRepresentor(a).representationM.liftM[StreamT]
      } yield r
    }
    publishedAppSummaryReps.toStream
  }

  def sortedCategoryNames[M[+_]: Monad: MCategory]: M[Stream[String]] =
    // Names are sorted with the default String ordering, which is case-sensitive.
    MCategory.findAllCategories map { _.map(_.name).sorted }

  def currentSelectedCost(cost: Option[String]): Option[Map[String, String]] =
    // A cost string that Cost.parse rejects gives None, the same as a missing one. A parsed cost
    // is labelled with its Show text and keeps the raw string as its value.
    cost flatMap { c => Cost.parse(c) map { co => Map("label" -> co.shows, "value" -> c) } }

  def getApplicationAndCategories[M[+_]: Monad: MApplication: MApplicationPlugins]:
      M[Stream[ApplicationCategoriesCollectionRep]] = {
    def applicationAndCategoriesReps: StreamT[M, ApplicationCategoriesCollectionRep] =
      StreamT.fromStream(MApplication.findAllApplicationsWithStatus(ApplicationPublished)) flatMap { a =>
        // Categories are fetched by each application's _id, so every published application yields
        // exactly one collection representation.
        MApplicationPlugins.findCategoriesForApplication(a._id).liftM[StreamT] map { ls =>
          RepresentationFactory.applicationCategoriesCollectionRepresentor((a, ls.toList)).representation
        }
      }
    applicationAndCategoriesReps.toStream
  }

  /**
   * Computed once, on first use. Each map has the same label and value shape as
   * currentSelectedCost, so a selected cost can be matched against these options.
   */
  lazy val allCosts: Iterable[Map[String, String]] =
    Cost.costs map { case (value, cost) => Map("label" -> cost.shows, "value" -> value) }

  def sendPluginWatcherEmails[M[+_]: Monad: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MEmail:
                             MNotificationSetting: MPlugin: MUser: MVendor: Renderer](plugin: Plugin, version: PluginVersion) : M[Unit] = {

    // Mails only when the watcher, the base URI and the link are all present
    def send(w: Option[User], rep: PluginRep, baseUri: Option[AbsoluteURI], link: Option[Url]) =
      ((w |@| baseUri |@| link) { (user, baseUri, link) =>
        def data = toSoyData(
          "user" -> RepresentationFactory.userToRepresentor(user).summaryRepresentation(none),
          "baseUri" -> AbsoluteURI.removeTrailingSlash(baseUri.shows),
          "plugin" -> rep,
          "analyticalAlternateLink" -> link
        )(DefaultSoyDataFormatter)
        // The subject reads "[Atlassian Marketplace] <plugin name> v<version>", e.g. "Foo v1.2"
        // after the prefix. The body is the newPluginVersionEmail template rendered with data.
        MEmail.sendEmail(user.username, none,
          some("[Atlassian Marketplace] " + plugin.name + " v" + version.version),
          some(Renderer.renderEmail[M]("newPluginVersionEmail").apply(data)))
      }).sequence map (_ => ())

    for {
      notifications <- MNotificationSetting.findPluginWatchers(plugin.pluginKey)
      // A watcher whose user lookup gives None is later skipped by send without mailing.
      watchers <- notifications map { n => MUser.findUser(n.user) } sequence;
      baseUri <- MConfig.configBaseUri
      // The representation is built once, with no account, and shared by every email.
      rep <- RepresentationFactory.pluginAndVersionToRepresentor((plugin, version)).representationM(none)
      // The alternate link gets the utm tracking parameters added. If the representation has no
      // alternate link, send mails nobody.
      newAlternateLink = findLink(rep.links)(byRel("alternate")) map {
        _.href.query(List("utm_source" -> "marketplace", "utm_medium" -> "email",
          "utm_campaign" -> "notification", "utm_content" -> "newversion"))
      }
      // The sends run in the order of the watcher notifications, and their results are discarded.
      _ <- watchers map { send(_, rep, baseUri, newAlternateLink) } sequence
    } yield ()
  }
}
