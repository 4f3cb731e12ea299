/*
 * Runs plugin queries and plugin-store programs against data held in memory. runSimpleQ filters a
 * stream of plugins with the query's predicates and orders it by the query's sort, and runQ and
 * runFilteredQ page that result. apply interprets a Free program of PluginExpr steps one at a
 * time. It threads a map from plugin id to the plugin and its downloads, plus a counter for new
 * plugin ids, and hands each step's result to the step's continuation. The final value comes back
 * together with the final map and counter.
 */
package com.atlassian.marketplace.expr.eval.inmemory

import com.atlassian.marketplace.{Cursor, DateOrder}
import com.atlassian.marketplace.DateArithmetic._
import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model.stats.{Download, DownloadTally, PeriodTally, VersionDownloadTally,
  AggregateDownloadTally, AggregatePluginStats, ApplicationCount, LicenseCount, PluginsAddedCount}
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.Vendor.Id.VendorOrder
import org.joda.time.{DateTime, LocalDate}
import scalaz.Scalaz._
import scalaz.{-\/, \/-}

object PluginExprEval {
  def runQ(ps: Stream[Plugin], q: PluginQuery,
           b: Option[QueryBounds], dl: Plugin.Id => List[Download]): Cursor[Plugin] = {
    val ps1 = runSimpleQ(ps, q, dl)
    // The count is the size of the whole filtered stream, taken before offset and limit. Computing
    // it forces the entire stream.
    new Cursor(b.cata(b => ps1.drop(b.offset).take(b.limit), ps1), ps1.size)
  }

  def runFilteredQ[T](ps: Stream[Plugin], q: PluginQuery,
      b: Option[QueryBounds] = None, f: Plugin => Option[T], dl: Plugin.Id => List[Download]): Cursor[T] = {
    val ps1 = runSimpleQ(ps, q, dl)
    // Plugins for which f returns None are dropped before paging, so they are not counted either.
    val ps2 = ps1.flatMap(p => f(p).toStream)
    new Cursor(b.cata(b => ps2.drop(b.offset).take(b.limit), ps2), ps2.size)
  }

  def runSimpleQ(ps: Stream[Plugin], q: PluginQuery, dl: Plugin.Id => List[Download]): Stream[Plugin] = {
    // Downloads of the last 14 days, the window of the download tallies' recent count.
    val since = DateTime.now.minusDays(14).toDate
    // since is fixed once per call, but dl is called again on every comparison that uses recent.
    def recent(p: Plugin) = dl(p._id).count(_.time after since)
    // Passed to sortWith, which is stable, so plugins that compare equal keep their input order.
    // With scalaz's Option order, None comes before Some, so plugins without a date sort first on
    // ascending date keys.
    def lessThan(p1: Plugin, p2: Plugin): Boolean = {
      q.sort match {
        case Natural => p1._id lt p2._id
        case LastModified => (p1.lastModified.map(_.date)) lt (p2.lastModified.map(_.date))
        case ById => p1._id lt p2._id
        case ByName => p1.name lt p2.name
        case DefaultSort =>
          q.kind match {
            case RecentlyUpdated =>
              p1.latestPublished.map(_.release.date) lt p2.latestPublished.map(_.release.date)
            case ByAtlassian =>
              (p1.lastModified.map(_.date)) lt (p2.lastModified.map(_.date))
            // Most downloaded first, over all time for Popular and over the recent window for
            // Trending. Holding no sales figures, TopGrossing ranks paid plugins by recent downloads.
            case Popular => dl(p1._id).size > dl(p2._id).size
            case Trending | TopGrossing => recent(p1) > recent(p2)
            case HighestRated => p1.averageStars > p2.averageStars
            case DefaultKind | Shuffled => p1._id lt p2._id
          }
      }
    }

    // A plugin passes only if every predicate holds. Each predicate returns true when its query
    // field is None or empty, so an empty query keeps every plugin.
    val preds: List[Plugin => Boolean] = List(
      // app
      p => q.app.map(aid => p.versions.exists(_.compatible(aid, q.buildNum.map(Long.box)))).getOrElse(true),
      // vendor
      p => q.vendor.cata(vid => vid === p.vendorId, true),
      // categories
      p => if (q.categories.isEmpty) true else q.categories.subsetOf(p.categories.toSet),
      // marketingLabels
      p => if (q.marketingLabels.isEmpty) true else q.marketingLabels.subsetOf(p.marketingLabels.toSet),
      // approvalStatus
      p => q.approvalStatus.cata(approval => approval === p.approval, true),
      // bannerApproval
      p => q.bannerApproval.cata(approval => some(approval) === p.banner.map(_.approved), true),
      // cost
      p => q.cost.cata({
        // A plugin without a latest published version fails every cost filter.
        case Unpaid => p.latestPublished.map(_.marketplaceType === Free).getOrElse(false)
        case Paid => p.latestPublished.map(v => v.marketplaceType === Marketplace || v.marketplaceType === OffMarket).getOrElse(false)
        case MarketplacePaid => p.latestPublished.map(v => v.marketplaceType === Marketplace).getOrElse(false)
        // Only the marketplace type of the latest published version is considered.
      }, true),
      // kind
      p => if (q.kind === ByAtlassian) p.vendorId === Vendor.ATLASSIAN_ID else true,
      p => if (q.kind === RecentlyUpdated) p.latestPublished.isDefined else true,
      p => if (q.kind === TopGrossing) p.latestPublished.exists(_.marketplaceType === Marketplace) else true
    )

    val sorted = ps.filter(p => preds.forall(pred => pred(p)))
      .sortWith(lessThan)
    // Shuffled still runs the id sort first, which is then discarded by the random reordering.
    if (q.kind === Shuffled) scala.util.Random.shuffle(sorted) else sorted
  }

  def toSummary(q: PluginQuery, p: Plugin): PluginSummary = {
    // Only when the query has both an app and a build number does the summary replace
    // latestPublished with the last compatible version in versions order. Versions are not checked
    // for status here. When no version is compatible, or either field is missing, the plugin is
    // left as it is.
    val latest = (q.app <|*|> q.buildNum).cata({ ab =>
      p.versions.filter(_.compatible(ab._1, some(ab._2)))
        .lastOption
        .cata(v => p.copy(latestPublished = some(v)), p)
    }, p)
    latest.toPluginSummary
  }

  def apply[A](a: scalaz.Free[PluginExpr, A], ps: Map[Plugin.Id, (Plugin, List[Download])], nid: Long):
      (A, Map[Plugin.Id, (Plugin, List[Download])], Long) = {
    def update(p: Plugin, map: Map[Plugin.Id, (Plugin, List[Download])]):
        Map[Plugin.Id, (Plugin, List[Download])] =
      // A plugin that is not yet in the map is inserted with an empty download list.
      map + (p._id -> (p, map.get(p._id).toList.flatMap(_._2))) // flatMap(_._2) = drop old plugin object
    // Includes plugins in every approval state. The approved helpers below keep only
    // PluginApproved ones.
    def plugins = ps.values.map(_._1).toStream
    def approved = ps.values.filter(_._1.approval === PluginApproved).toStream
    def approvedWithPublished = approved.filter(!_._1.publishedVersions.isEmpty)
    // An unknown id yields no downloads instead of failing.
    def downloads(id: Plugin.Id) = ps.get(id).toList.flatMap(_._2)
    def listings(k: PQKind, b: QueryBounds) =
      runQ(approvedWithPublished.map(_._1), PluginQuery(kind = k), some(b), downloads).map(_.toPluginListing)
    // Counts per period start, for the tallies that the map-reduce jobs build in the store.
    def periods(ds: List[Download], start: DateTime => DateTime) =
      // Grouping makes one tally per distinct start. Two downloads whose times map to the same
      // start give one PeriodTally with a count of 2. The list order follows groupBy and is not
      // sorted.
      ds.groupBy(d => start(new DateTime(d.time))).toList.map(t => PeriodTally(t._1.toDate, t._2.size))
    def apps(vs: List[PluginVersion]) = vs.flatMap(_.compatibilities.map(_.application)).distinct
    def hasPublishedOnApp(p: Plugin, app: Application.Id): Boolean =
      p.versions.exists { v =>
        v.status === PluginVersionPublished &&
        v.compatibilities.exists(_.application === app)
      }
    def hasStablePublishedOnApp(p: Plugin, app: Application.Id): Boolean =
      p.versions.exists { v =>
        v.status === PluginVersionPublished &&
        v.compatibilities.exists(_.application === app) &&
        v.stable
      }
    // Only published versions compatible with the given build, with Atlassian or vendor support,
    // qualify.
    def hasSupportedBuild(p: Plugin, app: Application.Id, bn: java.lang.Long): Boolean =
      p.versions.exists { v =>
        v.status === PluginVersionPublished &&
        v.compatible(app, some(bn)) &&
        (v.supportType === AtlassianSupported || v.supportType === VendorSupported)
      }
    def matchesApplication(
      p: Plugin,
      app: Application.Id,
      labels: Set[String],
      marketingLabels: Set[String],
      buildNum: Option[java.lang.Long],
      includeUnstable: Boolean
    ): Boolean =
      // All of the version conditions must hold for one and the same version. Build bounds are
      // inclusive, so min 100 and max 200 accept 100 and 200. A None build number accepts any
      // range.
      p.versions.exists { v =>
        v.status === PluginVersionPublished &&
        v.compatibilities.exists { c =>
          c.application === app &&
          buildNum.map { bn => c.min <= bn && c.max >= bn }.getOrElse(true) } &&
        (includeUnstable || v.stable)
      } &&
      (if (labels.isEmpty) true else labels.subsetOf(p.categories.toSet)) &&
      (if (marketingLabels.isEmpty) true else marketingLabels.subsetOf(p.marketingLabels.toSet))

    def hasCompatibleVersion(
      p: Plugin,
      app: Application.Id,
      bn: java.lang.Long,
      pk: Option[String]
    ): Boolean =
      p.versions.exists { v =>
        v.status === PluginVersionPublished && v.compatible(app, some(bn))
      } &&
      pk.map(s => s === p.pluginKey).getOrElse(true)

    // A right value means the program has finished, and its result comes back with the current
    // state. A left value is one suspended step, whose continuation is run against the updated
    // state.
    a.resume match {
      case \/-(b) => (b, ps, nid)
      case -\/(f) => f match {
        case CreatePlugin(f, g) =>
          // The new plugin takes the current counter as its id, starts with no downloads, and the
          // counter advances by one.
          val pid = Plugin.Id(nid)
          val p = f(pid)
          apply(g(p), ps + (pid -> (p, Nil)), nid + 1)
        case UpdatePlugin(_, p, next) => apply(next, update(p, ps), nid)
        case DeletePlugin(p, next) =>
          // Removing the entry also discards the plugin's recorded downloads.
          apply(next, ps - p._id, nid)

        case PutReview(p, r, g) =>
          // The edit is applied to the stored plugin, not to the one in the expression, so other
          // changes carried by p are not kept. An unknown id passes none on and leaves the state
          // unchanged. The same pattern holds for the review, banner, icon and logo steps below.
          ps.get(p._id) match {
            case Some((stored, _)) =>
              val np = stored.copy(
                reviews = r :: stored.reviews.filter(_.authorId /== r.authorId))
              // This step advances the id counter, unlike the other update steps.
              apply(g(some((np, r))), update(np, ps), nid + 1)
            case None =>
              apply(g(none), ps, nid)
          }

        case DeleteReview(p, r, f) =>
          ps.get(p._id) match {
            case Some((stored, _)) =>
              // Reviews are matched by their own id, so every review with that id is removed.
              val np = stored.copy(reviews = stored.reviews.filter(_._id /== r._id))
              apply(f(some(np)), update(np, ps), nid)
            case None =>
              apply(f(none), ps, nid)
          }

        case UpdateBanner(p, b, f) =>
          ps.get(p._id) match {
            case Some((stored, _)) =>
              val np = stored.copy(banner = b)
              apply(f(some(np)), update(np, ps), nid)
            case None =>
              apply(f(none), ps, nid)
          }

        case UpdateIcon(p, i, f) =>
          ps.get(p._id) match {
            case Some((stored, _)) =>
              val np = stored.copy(icons = stored.icons.copy(tiny = i))
              apply(f(some(np)), update(np, ps), nid)
            case None =>
              apply(f(none), ps, nid)
          }

        case UpdateLogo(p, l, f) =>
          ps.get(p._id) match {
            case Some((stored, _)) =>
              val np = stored.copy(icons = stored.icons.copy(default = l))
              apply(f(some(np)), update(np, ps), nid)
            case None =>
              apply(f(none), ps, nid)
          }

        case FindOnePlugin(q, f) =>
          q match {
            case Left(id) =>
              apply(f(ps.get(id).map(_._1)), ps, nid)
            case Right(key) =>
              // A lookup by key scans all plugins and returns the first match in map iteration
              // order.
              apply(f(plugins.find(_.pluginKey === key)), ps, nid)
          }

        case FindPluginsByName(s, f) =>
          // Matches on a case-sensitive substring of the name.
          apply(f(plugins.filter(_.name.contains(s))), ps, nid)

        case FindAllPluginsWithKeys(ks, f) =>
          apply(f(plugins.filter(p => ks.contains(p.pluginKey)).toStream), ps, nid)

        case FindAllPluginListings(f) =>
          val pls = approvedWithPublished.map(_._1.toPluginListing)
          // No paging is applied. The count equals the number of listings.
          apply(f(new Cursor(pls, pls.size)), ps, nid)

        case FindRecentlyUpdatedPluginListings(b, f) =>
          // Sorting on the negated release time puts the newest latest release first.
          val rec = approvedWithPublished.sortBy(_._1.latestPublished.map(-_.release.date.getTime))
            .map(_._1.toPluginListing)
          apply(f(new Cursor(rec.drop(b.offset).take(b.limit), rec.size)), ps, nid)

        case FindRecentReviews(f) =>
          // Reviews whose review field is empty are left out. The rest are ordered newest first.
          val rec = approvedWithPublished.flatMap(p => p._1.reviews.flatMap(r => r.review.toList.map(_ => p._1 -> r)))
                      .sortBy(-_._2.date.getTime)
          apply(f(rec), ps, nid)

        case FindPluginsWithSubmittedMarketplaceVersions(f) =>
          val submitted = plugins.filter(!_.marketplaceVersions.submitted.isEmpty)
          apply(f(submitted), ps, nid)

        case FindReviewsBy(uid, f) =>
          // These three review searches cover plugins in every approval state and order results
          // newest first.
          val rs = plugins.flatMap(p => p.reviews.filter(_.authorId === uid).map((p, _)))
            .sortBy(-_._2.date.getTime)
          apply(f(rs), ps, nid)

        case FindAkismetFlaggedReviews(f) =>
          val rs = plugins.flatMap(p => p.reviews.filter(_.flaggedByAkismet).map((p, _)))
            .sortBy(-_._2.date.getTime)
          apply(f(rs), ps, nid)

        case FindUserFlaggedReviews(f) =>
          val rs = plugins.flatMap(p => p.reviews.filter(!_.flags.isEmpty).map((p, _)))
            .sortBy(-_._2.date.getTime)
          apply(f(rs), ps, nid)

        case RecordDownload(d, a) =>
          val ups = ps.get(d.pluginId) match {
            case Some(pd) =>
              // New downloads go to the front of the list. A download for an unknown plugin id is
              // silently dropped.
              ps.updated(d.pluginId, (pd._1, d :: pd._2))
            case None =>
              ps
          }
          apply(a, ups, nid)

        case FindPlugins(q, b, f) =>
          // Searches all plugins, approved or not, and paging is optional. The two steps below
          // always page.
          apply(f(runQ(plugins, q, b, downloads)), ps, nid)

        case FindPluginSummaries(q, b, f) =>
          apply(f(runQ(plugins, q, some(b), downloads).map(toSummary(q, _))), ps, nid)

        case FindBanners(q, b, f) =>
          // Plugins with no carousel banner drop out before paging and counting.
          apply(f(
            runFilteredQ(plugins, q, some(b), { p: Plugin => p.toCarouselBanner }, downloads)
          ), ps, nid)

        case FindLastModifiedDate(k, f) =>
          val d = plugins.find(_.pluginKey === k).map { p =>
            // Falls back to the creation date when the plugin has no last-modified entry. An
            // unknown key gives none.
            new DateTime(p.lastModified.map(_.date).getOrElse(p.creationDate).getTime)
          }
          apply(f(d), ps, nid)

        case NumberOfPluginsForApplication(app, f) =>
          apply(f(approved.map(_._1).count(hasPublishedOnApp(_, Application.Id(app)))), ps, nid)

        case FindCategoriesForApplication(app, f) =>
          apply(f(
            approved
              .map(_._1)
              .filter(hasStablePublishedOnApp(_, Application.Id(app)))
              .flatMap(p => p.categories)
              .distinct
          ), ps, nid)

        case FindSupportedPlugins(app, bn, f) =>
          apply(f(
            approved
              .map(_._1)
              .filter(hasSupportedBuild(_, Application.Id(app), bn))
          ), ps, nid)

        case FindPluginsForApplication(app, labels, marketingLabels, buildNum, includeUnstable, f) =>
          apply(f(
            approved
              .map(_._1)
              .filter(matchesApplication(_, Application.Id(app), labels, marketingLabels, buildNum, includeUnstable))
          ), ps, nid)

        case FindCompatiblePlugins(app, buildNum, pluginKey, f) =>
          apply(f(
            approved
              .map(_._1)
              .filter(hasCompatibleVersion(_, Application.Id(app), buildNum, pluginKey))
          ), ps, nid)

        case FindTrendingPluginListings(b, f) => apply(f(listings(Trending, b)), ps, nid)
        case FindTopGrossingPluginListings(b, f) => apply(f(listings(TopGrossing, b)), ps, nid)

        case FindPluginGridForMarketingLabel(l, f) =>
          val grid = approved.map(_._1).filter(_.marketingLabels.contains(l))
            .map(p => PluginGridListing(p._id, p.pluginKey, p.name, p.icons.tiny, downloads(p._id).size))
          apply(f(grid.sortBy(-_.downloadCount)), ps, nid)

        case FindNumberOfDownloads(id, bn, f) =>
          // When no build number is given, every download counts. When one is given, only
          // downloads with that build number count.
          apply(f(downloads(id).count(d => bn.forall(_ == d.buildNumber)).toLong), ps, nid)

        case FindDownloadTally(id, start, end, n, f) =>
          // Totals are over all time; weeks and months run from start to end; versions keeps the n
          // highest build numbers.
          val ds = downloads(id)
          // DateTime.now is read on each call, so the window can differ slightly from the one used
          // in runSimpleQ.
          def recent(ds: List[Download]) = ds.count(_.time after DateTime.now.minusDays(14).toDate)
          def weeks(ds: List[Download]) = DownloadTally.fillAndFilterWeekCounts(periods(ds, weekStartDate), start, end)
          def months(ds: List[Download]) = DownloadTally.fillAndFilterMonthCounts(periods(ds, monthStartDate), start, end)
          // Sorting on the negated build number puts the highest build first, so taking n keeps
          // the n newest builds. The map keys are build numbers as strings.
          val byVersion = ds.groupBy(_.buildNumber).toList.sortBy(-_._1)
          val vs = n.cata(byVersion.take(_), byVersion).map(v =>
            v._1.toString -> VersionDownloadTally(v._2.size, recent(v._2), weeks(v._2), months(v._2)))
          apply(f(DownloadTally(ds.size, recent(ds), weeks(ds), months(ds), vs.toMap, ps.get(id).map(_._1))), ps, nid)

        case FindAggregateDownloadTallies(i, u, f) =>
          // Every application a plugin is compatible with is credited with the plugin's downloads.
          val pds = ps.values.toList.flatMap(pd => pd._2.filter(d => i.contains(d.time.getTime)).map(pd._1 -> _))
          // Week units group by week start, and any other unit groups by month start. Periods come
          // back in ascending order of start.
          val ts = pds.groupBy(pd => (if (u == Week) weekStartDate _ else monthStartDate _)(new DateTime(pd._2.time)))
            .toStream.sortBy(_._1.getMillis).map { case (t, xs) =>
              AggregateDownloadTally(t.toDate, xs.size,
                xs.flatMap(x => apps(x._1.versions)).groupBy(_.toString).mapValues(_.size))
            }
          apply(f(ts), ps, nid)

        case FindAggregatePluginStats(f) =>
          // Monthly figures over the approved plugins' published versions, as the stats job builds
          // them: per marketplace type, per application and for plugins first released that month.
          def types(pvs: List[(Plugin, List[PluginVersion])]) =
            // Keys are the class names of the marketplace types. Each LicenseCount holds the
            // number of versions and the number of distinct plugins.
            pvs.flatMap(pv => pv._2.map(v => v.marketplaceType.getClass.getName -> pv._1._id)).groupBy(_._1)
              .mapValues(xs => LicenseCount(xs.size, xs.map(_._2).distinct.size))
          def byApp(pvs: List[(Plugin, List[PluginVersion])]) = apps(pvs.flatMap(_._2)).map { a =>
            // For each application, only versions compatible with it count, and plugins with no
            // such version are dropped.
            val avs = pvs.map(pv => pv._1 -> pv._2.filter(_.compatibilities.exists(_.application === a))).filter(_._2.nonEmpty)
            a -> ApplicationCount(avs.map(_._2.size).sum, avs.size, types(avs))
          }.toMap
          def month(d: java.util.Date) = new LocalDate(d).withDayOfMonth(1)
          // One entry per month, from the fixed start month in the code up to and including the
          // current month. The figures are cumulative: each month counts every published version
          // released in or before it.
          val stats = Stream.iterate(new LocalDate(2006, 2, 1))(_.plusMonths(1)).takeWhile(!_.isAfter(LocalDate.now)).map { m =>
            val pvs = approved.toList.map(pd => pd._1 -> pd._1.publishedVersions.filter(v => !month(v.release.date).isAfter(m)))
              .filter(_._2.nonEmpty)
            // Added plugins are those whose earliest release falls in this month, each carrying
            // only that version. For example, a plugin with releases in month 1 and month 3 is
            // added in month 1, counts one version in month 2 and counts two in month 3.
            val added = pvs.map(pv => pv._1 -> List(pv._2.minBy(_.release.date))).filter(pv => month(pv._2.head.release.date) == m)
            AggregatePluginStats(m.toDate, pvs.map(_._2.size).sum, pvs.size, types(pvs), byApp(pvs),
              PluginsAddedCount(added.size, added.size, byApp(added)))
          }
          apply(f(stats), ps, nid)

        // The store keeps legacy version ids and install-based recommendations in collections of
        // their own; this interpreter holds plugins and downloads only, so it has none of them.
        case FindLegacyMapping(_, f) => apply(f(none), ps, nid)
        case FindPluginRecommendations(_, f) => apply(f(none), ps, nid)
      }
    }
  }
}
