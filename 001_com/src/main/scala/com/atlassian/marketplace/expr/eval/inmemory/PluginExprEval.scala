package com.atlassian.marketplace.expr.eval.inmemory

import com.atlassian.marketplace.{Cursor, DateOrder, ???}
import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model.stats.Download
import com.atlassian.marketplace.model._
import org.joda.time.DateTime
import scalaz.Scalaz._
import scalaz.{-\/, \/-}

object PluginExprEval {
  def runQ(ps: Stream[Plugin], q: PluginQuery,
           b: Option[QueryBounds] = None): Cursor[Plugin] = {
    q.kind match {
      case DefaultKind | ByAtlassian | RecentlyUpdated =>
      case _ => ???
    }
    val ps1 = runSimpleQ(ps, q)
    // The total is the size of the full match before paging, so 25 matches read with offset 20 and
    // limit 10 give 5 plugins and a total of 25.
    new Cursor(b.cata(b => ps1.drop(b.offset).take(b.limit), ps1), ps1.size)
  }

  def runFilteredQ[T](ps: Stream[Plugin], q: PluginQuery,
      b: Option[QueryBounds] = None, f: Plugin => Option[T]): Cursor[T] = {
    q.kind match {
      case DefaultKind | ByAtlassian | RecentlyUpdated =>
      case _ => ???
    }
    val ps1 = runSimpleQ(ps, q)
    // Plugins for which f gives None are dropped before paging and counting, so the total counts
    // only mapped results.
    val ps2 = ps1.flatMap(p => f(p).toStream)
    new Cursor(b.cata(b => ps2.drop(b.offset).take(b.limit), ps2), ps2.size)
  }

  def runSimpleQ(ps: Stream[Plugin], q: PluginQuery): Stream[Plugin] = {
    // Ascending order. Under scalaz's Option order, plugins with no date sort before all dated
    // ones.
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
            case DefaultKind => p1._id lt p2._id
            case _ => ???
          }
      }
    }

    // Every filter passes when its query field is empty, so an empty query keeps every plugin.
    val preds: List[Plugin => Boolean] = List(
      // app
      p => q.app.map(aid => p.versions.exists(_.compatible(aid, q.buildNum))).getOrElse(true),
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
        // A plugin with no latest published version never matches any cost filter.
        case Unpaid => p.latestPublished.map(_.marketplaceType === Free).getOrElse(false)
        case Paid => p.latestPublished.map(v => v.marketplaceType === Marketplace || v.marketplaceType === OffMarket).getOrElse(false)
        case MarketplacePaid => p.latestPublished.map(v => v.marketplaceType === Marketplace).getOrElse(false)
        // Only the marketplace type of the latest published version is considered.
      }, true),
      // kind
      p => if (q.kind === ByAtlassian) p.vendorId === Vendor.ATLASSIAN_ID else true,
      p => if (q.kind === RecentlyUpdated) p.latestPublished.isDefined else true
    )

    ps.filter(p => preds.forall(pred => pred(p)))
      .sortWith(lessThan)
  }

  def toSummary(q: PluginQuery, p: Plugin): PluginSummary = {
    // This applies only when both app and build number are given. It takes the last compatible
    // version in list order, and keeps the stored latestPublished when none is compatible.
    val latest = (q.app <|*|> q.buildNum).cata({ ab =>
      p.versions.filter(_.compatible(ab._1, some(ab._2)))
        .lastOption
        .fold(v => p.copy(latestPublished = some(v)), p)
    }, p)
    latest.toPluginSummary
  }

  /**
   * Interprets one step at a time and recurses on the continuation. It returns the result, the
   * final plugin map and the next id to assign.
   */
  def apply[A](a: scalaz.Free[PluginExpr, A], ps: Map[Plugin.Id, (Plugin, List[Download])], nid: Long):
      (A, Map[Plugin.Id, (Plugin, List[Download])], Long) = {
    def update(p: Plugin, map: Map[Plugin.Id, (Plugin, List[Download])]):
        Map[Plugin.Id, (Plugin, List[Download])] =
      map + (p._id -> (p, map.get(p._id).toList.flatMap(_._2))) // flatMap(_._2) = drop old plugin object
    // This is a def, so each step reads the map of that step rather than the map of the first
    // call.
    def plugins = ps.values.map(_._1).toStream
    def approved = ps.values.filter(_._1.approval === PluginApproved).toStream
    def approvedWithPublished = approved.filter(!_._1.publishedVersions.isEmpty)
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

    a.resume match {
      case \/-(b) => (b, ps, nid)
      case -\/(f) => f match {
        case CreatePlugin(f, g) =>
          val pid = Plugin.Id(nid)
          val p = f(pid)
          // Ids come from the counter, so each created plugin gets an id not used by an earlier
          // creation in this run.
          apply(g(p), ps + (pid -> (p, Nil)), nid + 1)
        case UpdatePlugin(p, next) => apply(next, update(p, ps), nid)
        case DeletePlugin(p, next) =>
          // Removing the entry also drops the plugin's recorded downloads.
          apply(next, ps - p._id, nid)

        case PutReview(p, r, g) =>
          ps.get(p._id) match {
            // Only the id of the passed plugin is used. Changes are applied to the stored copy, so
            // other fields of the argument are ignored.
            case Some((stored, _)) =>
              val np = stored.copy(
                reviews = r :: stored.reviews.filter(_.authorId /== r.authorId))
              apply(g(some((np, r))), update(np, ps), nid + 1)
            case None =>
              // For an unknown plugin the continuation gets none and the state is unchanged.
              apply(g(none), ps, nid)
          }

        case DeleteReview(p, r, f) =>
          ps.get(p._id) match {
            case Some((stored, _)) =>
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
              val np = stored.copy(icons = stored.icons.copy(icon = i))
              apply(f(some(np)), update(np, ps), nid)
            case None =>
              apply(f(none), ps, nid)
          }

        case UpdateLogo(p, l, f) =>
          ps.get(p._id) match {
            case Some((stored, _)) =>
              val np = stored.copy(icons = stored.icons.copy(logo = l))
              apply(f(some(np)), update(np, ps), nid)
            case None =>
              apply(f(none), ps, nid)
          }

        case FindOnePlugin(q, f) =>
          q match {
            case Left(id) =>
              apply(f(ps.get(id).map(_._1)), ps, nid)
            case Right(key) =>
              // If several plugins share a key, which one is found follows the map's iteration
              // order.
              apply(f(plugins.find(_.pluginKey === key)), ps, nid)
          }

        case FindPluginsByName(s, f) =>
          // This is a case-sensitive substring match.
          apply(f(plugins.filter(_.name.contains(s))), ps, nid)

        case FindAllPluginsWithKeys(ks, f) =>
          apply(f(plugins.filter(p => ks.contains(p.pluginKey)).toStream), ps, nid)

        case FindAllPluginListings(f) =>
          val pls = approvedWithPublished.map(_._1.toPluginListing)
          apply(f(new Cursor(pls, pls.size)), ps, nid)

        case FindRecentlyUpdatedPluginListings(b, f) =>
          // Negating the time sorts newest first. Under Scala's Option ordering, plugins with no
          // latest published version come before all others.
          val rec = approvedWithPublished.sortBy(_._1.latestPublished.map(-_.release.date.getTime))
            .map(_._1.toPluginListing)
          apply(f(new Cursor(rec.drop(b.offset).take(b.limit), rec.size)), ps, nid)

        case FindRecentReviews(f) =>
          // Only reviews with text are kept, newest first.
          val rec = approvedWithPublished.flatMap(p => p._1.reviews.flatMap(r => r.review.toList.map(_ => p._1 -> r)))
                      .sortBy(-_._2.date.getTime)
          apply(f(rec), ps, nid)

        case FindPluginsWithSubmittedMarketplaceVersions(f) =>
          val submitted = plugins.filter(!_.marketplaceVersions.submitted.isEmpty)
          apply(f(submitted), ps, nid)

        case FindReviewsBy(uid, f) =>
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
              // Downloads are prepended, so the list runs newest first. A download for an unknown
              // plugin is discarded.
              ps + (d.pluginId -> (pd._1, d :: pd._2))
            case None =>
              ps
          }
          apply(a, ups, nid)

        case FindPlugins(q, b, f) =>
          apply(f(runQ(plugins, q, b)), ps, nid)

        case FindPluginSummaries(q, b, f) =>
          apply(f(runQ(plugins, q, some(b)).map(toSummary(q, _))), ps, nid)

        case FindBanners(q, b, f) =>
          apply(f(
            runFilteredQ(plugins, q, some(b), { p: Plugin => p.toCarouselBanner })
          ), ps, nid)

        case FindLastModifiedDate(k, f) =>
          val d = plugins.find(_.pluginKey === k).map { p =>
            // Falls back to the creation date when the plugin has no last-modified entry.
            new DateTime(p.lastModified.map(_.date).getOrElse(p.creationDate).getTime)
          }
          apply(f(d), ps, nid)

        case NumberOfPluginsForApplication(app, f) =>
          apply(f(approved.map(_._1).count(hasPublishedOnApp(_, app))), ps, nid)

        case FindCategoriesForApplication(app, f) =>
          apply(f(
            approved
              .map(_._1)
              .filter(hasStablePublishedOnApp(_, app))
              .flatMap(p => p.categories)
          ), ps, nid)

        case FindSupportedPlugins(app, bn, f) =>
          apply(f(
            approved
              .map(_._1)
              .filter(hasSupportedBuild(_, app, bn))
          ), ps, nid)

        case FindPluginsForApplication(app, labels, marketingLabels, buildNum, includeUnstable, f) =>
          apply(f(
            approved
              .map(_._1)
              .filter(matchesApplication(_, app, labels, marketingLabels, buildNum, includeUnstable))
          ), ps, nid)

        case FindCompatiblePlugins(app, buildNum, pluginKey, f) =>
          apply(f(
            approved
              .map(_._1)
              .filter(hasCompatibleVersion(_, app, buildNum, pluginKey))
          ), ps, nid)
      }
    }
  }
}
