/*
 * Builds the Mongo-backed interpreter for plugin expressions. apply creates DAOs for download
 * tallies, reviews, aggregate stats, rated plugins and shuffled plugins, and indexes reviews.
 * Given a timer, it schedules six jobs whose output collections later rank or enrich results.
 * Queries go through findQ. There, filters turns a PluginQuery into one Mongo query, and then
 * either order sorts in Mongo or ranking re-sorts the matches in memory by their position in a
 * job's output. Every case continues the free program with its result.
 */
package com.atlassian.marketplace.model.mongo.eval

import java.util.{Date, Timer}

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.DateArithmetic.Week
import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model.{Free => FreeType, _}
import com.atlassian.marketplace.model.stats._
import com.atlassian.marketplace.model.mongo._
import com.atlassian.marketplace.model.mongo.QueryDSL._
import com.atlassian.marketplace.model.mongo.eval.mapreduce._
import com.mongodb.casbah.Imports._
import com.novus.salat.grater
import com.novus.salat.global._
import org.joda.time.DateTime
import org.scala_tools.time.Imports._
import scalaz.{Free, -\/, \/-}
import scalaz.Scalaz._
import scalaz.effect.IO

/**
 * Interprets PluginExpr against the plugins and downloads collections and the collections the
 * map-reduce jobs write; given a timer, it schedules those jobs.
 */
object PluginExprEval {
  val Tallies = "downloadTallies"
  val Reviews = "reviews"

  def apply(db: MongoDB, daos: Daos, timer: Option[Timer]): IO[PluginExprEval] = for {
    tallies <- createDao[DownloadTallyWrapper, Plugin.Id](Tallies)(db)
    reviews <- createDao[ReviewWrapper, Review.Id](Reviews)(db)
    // Newest review date first, then plugin id. This matches the sort FindRecentReviews uses on
    // this collection.
    _ <- index(reviews.collection, "value.review.date" -> -1, "value.pluginId" -> 1)
    stats <- createDao[AggregatePluginStatsWrapper, AggregatePluginStatsWrapper.Id]("aggregatePluginStats")(db)
    rated <- createDao[RatedPluginWrapper, Plugin.Id]("ratedPlugins")(db)
    shuffled <- createDao[ShuffledPluginWrapper, Double]("shuffledPlugins")(db)
    plugins = daos.plugins.plugins
    // Each entry is the job name, the period handed to scheduleJob and the IO to run. The
    // aggregate tally job runs straight after the download tally job, within the same entry.
    jobs = List[(String, Duration, IO[Unit])](
      ("PluginApplicationsJob", 10.minutes, PluginApplicationsJob(plugins)),
      ("ShufflePluginsJob", 1.hour, ShufflePluginsJob(plugins, shuffled)),
      ("PluginRatingJob", 1.hour, PluginRatingJob(plugins, rated)),
      ("ReviewsJob", 1.hour, ReviewsJob(plugins, reviews)),
      ("DownloadTallyJob", 1.hour, DownloadTallyJob(daos.downloads, tallies) >> AggregateDownloadTallyJob(tallies)),
      ("AggregatePluginStatsJob", 24.hours, AggregatePluginStatsJob(plugins, stats)))
    // Each job is wrapped in forkMR and scheduled with one minute and its own period. Without a
    // timer nothing is scheduled.
    _ <- timer.cata(t => jobs.traverse_ { case (n, p, j) => scheduleJob(db, t, n, 1.minute, p)(forkMR(j)) }, ().point[IO])
  } yield new PluginExprEval {
    // Salat stores an object's fully qualified class name as its _typeHint, so this value matches
    // stored case objects.
    def hint(a: AnyRef) = a.getClass.getName
    val approved = "approval._typeHint" :== hint(PluginApproved)
    // Pages an in-memory stream and reports the size before paging as the total. For example, 30
    // matches with offset 10 and limit 10 give items 11 to 20 and a total of 30. Without bounds
    // every item is returned.
    def page[T](xs: Stream[T], b: Option[QueryBounds]) = Cursor(b.cata(b => xs.drop(b.offset).take(b.limit), xs), xs.size)
    // Requires every value of s. An empty set adds no constraint.
    def all(n: String, s: Set[String]): Query = s.toList.toNel.cata(l => All(n, l.map(x => x: Any)), Top)
    // Each unset criterion is Top and all criteria are ANDed, so an empty PluginQuery matches
    // every plugin.
    def filters(q: PluginQuery): Query = List[Query](
      if (q.keys.isEmpty) Top else "pluginKey" isInSet q.keys.toSet[Any],
      q.app.cata(a => builder("versions").matching(builder("compatibilities").matching(("application" :== a) and
        q.buildNum.cata(n => ("min" :<= n) and ("max" :>= n), Top))), Top),
      q.vendor.cata("vendorId" :== _, Top),
      all("categories", q.categories), all("marketingLabels", q.marketingLabels),
      q.approvalStatus.cata(a => "approval._typeHint" :== hint(a), Top),
      q.bannerApproval.cata(a => "banner.approved._typeHint" :== hint(a), Top),
      q.cost.cata({
        // Cost is judged on the latest published version. Unpaid needs free, and MarketplacePaid
        // needs paid via the Marketplace.
        case Unpaid => "latestPublished.marketplaceType._typeHint" :== hint(FreeType)
        case MarketplacePaid => "latestPublished.marketplaceType._typeHint" :== hint(Marketplace)
        // Any other cost accepts either paid type, Marketplace or off-market.
        case _ => "latestPublished.marketplaceType._typeHint".isIn(hint(Marketplace), hint(OffMarket))
      }, Top),
      q.kind match {
        case ByAtlassian => "vendorId" :== Vendor.ATLASSIAN_ID
        case RecentlyUpdated => "latestPublished" $valExists true
        case TopGrossing => "latestPublished.marketplaceType._typeHint" :== hint(Marketplace)
        case _ => Top
      }).foldLeft[Query](Top)(_ and _)
    // Used only when ranking gives None.
    def order(q: PluginQuery): DBObject = q.sort match {
      case Natural => MongoDBObject("$natural" -> 1)
      case LastModified => MongoDBObject("lastModified.date" -> 1)
      case ByName => MongoDBObject("name" -> 1)
      case DefaultSort if q.kind === RecentlyUpdated => MongoDBObject("latestPublished.release.date" -> -1)
      case DefaultSort if q.kind === ByAtlassian => MongoDBObject("lastModified.date" -> -1)
      // DefaultSort for the remaining kinds, and any other sort, falls back to _id ascending.
      case _ => MongoDBObject("_id" -> 1)
    }
    // Kinds ranked by a map-reduce output: the collection, the plugin id's field in it, and its order.
    def ranking(q: PluginQuery): Option[(MongoCollection, String, DBObject)] = (q.sort, q.kind) match {
      case (DefaultSort, Popular) => some((tallies.collection, "_id", MongoDBObject("value.totalCount" -> -1)))
      case (DefaultSort, Trending) => some((tallies.collection, "_id", MongoDBObject("value.recentCount" -> -1)))
      case (DefaultSort, TopGrossing) => some((db("pluginSales"), "_id", MongoDBObject("recentGrossSales" -> -1)))
      case (DefaultSort, HighestRated) => some((rated.collection, "_id", MongoDBObject("value.score" -> -1)))
      // The shuffled collection is keyed by the shuffle value, so the plugin id is read from
      // value._id and sorting by _id gives the shuffled order.
      case (DefaultSort, Shuffled) => some((shuffled.collection, "value._id", MongoDBObject("_id" -> 1)))
      case _ => none
    }
    // Plugins the ranking lacks (no downloads, sales or rating yet) come last.
    def findQ(q: PluginQuery, b: Option[QueryBounds], extra: Query = Top): IO[Cursor[Plugin]] =
      // When ranked, only the id field of the ranking collection is fetched in ranking order, and
      // zipWithIndex maps each id to its rank. The matches are sorted by that rank and paged in
      // memory. For example, ranking ids 7 then 3 map to 0 and 1, and a plugin 5 missing from the
      // ranking gets Int.MaxValue. Unranked queries sort and page in Mongo instead.
      Dao.findSomeQ(filters(q) and extra)(plugins) flatMap { ps => ranking(q).cata({ case (c, k, o) =>
        IO(c.find(MongoDBObject(), MongoDBObject(k -> 1)).sort(o).toStream.flatMap(d => wrapDBObj(d).expand[Number](k).map(_.longValue).toStream)
          .zipWithIndex.toMap) map { r => page(ps.toStream.sortBy(p => r.getOrElse(p._id, Int.MaxValue)), b) }
      }, IO(salatCursor(b)(ps.sort(order(q))))) }
    def listings(q: PluginQuery, b: Option[QueryBounds]) =
      // Listings include only approved plugins that have a published version.
      findQ(q.copy(approvalStatus = some(PluginApproved)), b, "latestPublished" $valExists true).map(_.map(_.toPluginListing))
    def modify(p: Plugin)(f: Plugin => Plugin): IO[Option[Plugin]] =
      // f is applied to the stored copy rather than to the given p. If the plugin no longer
      // exists, the result is None and nothing is saved.
      Dao.find(p._id)(plugins) >>= (_.traverse(s => Dao.save(f(s))(plugins)))
    def reviewsWhere(q: Query)(r: Review => Boolean): IO[Stream[(Plugin, Review)]] =
      // The query selects plugins, and r selects the matching reviews within each. Pairs are
      // sorted newest review first across all plugins.
      Dao.findSomeQ(q)(plugins).map(_.toStream.flatMap(p => p.reviews.filter(r).map(p -> _)).sortBy(-_._2.date.getTime))
    def forApp(app: java.lang.Long, q: Query = Top): IO[Stream[Plugin]] =
      // Each application has its own collection of wrapped plugins. q filters it, and the values
      // are unwrapped.
      Collection.findSomeQ(q)(db(PluginApplicationsDao.collectionName(Application.Id(app))))
        .map(_.toStream.map(grater[PluginApplicationWrapper].asObject(_).value))
    // A plugin without a tally document gets an empty DownloadTally.
    def tally(id: java.lang.Long): IO[DownloadTally] = Dao.find(id: Plugin.Id)(tallies).map(_.cata(_.value, DownloadTally()))

    def apply[A](e: Free[PluginExpr, A]): IO[A] = e.resume match {
      case \/-(a) => a.point[IO]
      case -\/(x) => x match {
        case CreatePlugin(f, g) => Dao.create(f)(plugins, db) >>= (p => apply(g(p)))
        case UpdatePlugin(_, n, a) => Dao.save(n)(plugins) >> apply(a)
        case DeletePlugin(p, a) => Dao.remove(p)(plugins) >> apply(a)
        case PutReview(p, r, g) =>
          // A new review replaces any earlier one by the same author and goes to the front. None
          // is returned when the plugin is gone.
          modify(p)(s => s.copy(reviews = r :: s.reviews.filter(_.authorId /== r.authorId))) >>= (o => apply(g(o.map(_ -> r))))
        case DeleteReview(p, r, g) => modify(p)(s => s.copy(reviews = s.reviews.filter(_._id /== r._id))) >>= (o => apply(g(o)))
        case UpdateBanner(p, b, g) => modify(p)(_.copy(banner = b)) >>= (o => apply(g(o)))
        case UpdateIcon(p, i, g) => modify(p)(s => s.copy(icons = s.icons.copy(tiny = i))) >>= (o => apply(g(o)))
        case UpdateLogo(p, l, g) => modify(p)(s => s.copy(icons = s.icons.copy(default = l))) >>= (o => apply(g(o)))
        case RecordDownload(d, a) => Dao.insert(d)(daos.downloads) >> apply(a)
        // Left carries a plugin id and Right a plugin key.
        case FindOnePlugin(Left(id), g) => Dao.find(id: Plugin.Id)(plugins) >>= (o => apply(g(o)))
        case FindOnePlugin(Right(k), g) => Dao.findOneQ("pluginKey" :== k)(plugins) >>= (o => apply(g(o)))
        case FindPlugins(q, b, g) => findQ(q, b) >>= (c => apply(g(c)))
        case FindPluginSummaries(q, b, g) =>
          // Summaries are always bounded, and each is made by the in-memory interpreter's
          // toSummary.
          findQ(q, some(b)) >>= (c => apply(g(c.map(com.atlassian.marketplace.expr.eval.inmemory.PluginExprEval.toSummary(q, _)))))
        // Banners come from every match and are then paged, so b bounds banners, not plugins.
        case FindBanners(q, b, g) => findQ(q, none) >>= (c => apply(g(page(c.xs.flatMap(_.toCarouselBanner.toStream), some(b)))))
        case FindPluginsByName(s, g) => Dao.findSomeQ("name" $findSubstr s)(plugins) >>= (c => apply(g(c.toStream)))
        case FindAllPluginsWithKeys(ks, g) => Dao.findSomeQ("pluginKey" isInSet ks.toSet[Any])(plugins) >>= (c => apply(g(c.toStream)))
        case FindAllPluginListings(g) => listings(PluginQuery(), none) >>= (c => apply(g(c)))
        case FindRecentlyUpdatedPluginListings(b, g) => listings(PluginQuery(kind = RecentlyUpdated), some(b)) >>= (c => apply(g(c)))
        case FindTrendingPluginListings(b, g) => listings(PluginQuery(kind = Trending), some(b)) >>= (c => apply(g(c)))
        case FindTopGrossingPluginListings(b, g) => listings(PluginQuery(kind = TopGrossing), some(b)) >>= (c => apply(g(c)))
        case FindPluginGridForMarketingLabel(l, g) => Dao.findSomeQ(approved and ("marketingLabels" :== l))(plugins) >>= { c =>
          // Each approved plugin with the label gets its total download count, and the grid is
          // sorted most downloaded first.
          c.toStream.traverse(p => tally(p._id).map(t => PluginGridListing(p._id, p.pluginKey, p.name, p.icons.tiny, t.totalCount)))
        } >>= (ls => apply(g(ls.sortBy(-_.downloadCount))))
        case FindPluginRecommendations(k, g) =>
          // Recommendations are keyed by plugin key in the collection the Bayes network job
          // writes.
          Collection.findOne(MongoDBObject("_id" -> k))(db("bayesnet")).run.map(_.map(grater[PluginRecommendationsWrapper].asObject(_).value)) >>= (o => apply(g(o)))
        case FindPluginsWithSubmittedMarketplaceVersions(g) =>
          Dao.findSomeQ(builder("marketplaceVersions.submitted").nonEmpty())(plugins) >>= (c => apply(g(c.toStream)))
        // Falls back to the creation date when the plugin was never modified.
        case FindLastModifiedDate(k, g) => Dao.findOneQ("pluginKey" :== k)(plugins) >>= (o => apply(g(o.map(p =>
          new DateTime(p.lastModified.cata(_.date, p.creationDate))))))
        case FindLegacyMapping(v, g) => Collection.findOne(MongoDBObject("versionId" -> v))(db("legacyPluginVersionMappings")).run
          .map(_.map(grater[LegacyPluginVersionMapping].asObject(_))) >>= (o => apply(g(o)))
        // Only reviews with text, newest first. Reviews whose plugin no longer exists are dropped.
        case FindRecentReviews(g) => IO(reviews.find(MongoDBObject("value.review.review" -> MongoDBObject("$exists" -> true)))
          .sort(MongoDBObject("value.review.date" -> -1)).toStream.map(_.value)) >>= { rs =>
          rs.traverse(r => Dao.find(r.pluginId: Plugin.Id)(plugins).map(_.map(_ -> r.review).toStream)).map(_.flatten)
        } >>= (rs => apply(g(rs)))
        case FindReviewsBy(u, g) => reviewsWhere("reviews.authorId" :== u)(_.authorId === u) >>= (rs => apply(g(rs)))
        case FindAkismetFlaggedReviews(g) => reviewsWhere("reviews.flaggedByAkismet" :== true)(_.flaggedByAkismet) >>= (rs => apply(g(rs)))
        case FindUserFlaggedReviews(g) => reviewsWhere(builder("reviews.flags").nonEmpty())(_.flags.nonEmpty) >>= (rs => apply(g(rs)))
        case FindDownloadTally(id, start, end, n, g) => for {
          t <- tally(id)
          p <- Dao.find(id: Plugin.Id)(plugins)
          // Version keys are build numbers stored as strings. Sorting by their long value
          // descending means n keeps the n highest builds.
          vs = t.versions.toList.sortBy(-_._1.toLong)
          // Week and month counts are filled and filtered to the start and end range, both for the
          // plugin and for each kept version.
          r <- apply(g(t.copy(
            weekCounts = DownloadTally.fillAndFilterWeekCounts(t.weekCounts, start, end),
            monthCounts = DownloadTally.fillAndFilterMonthCounts(t.monthCounts, start, end),
            versions = n.cata(vs.take(_), vs).map { case (k, v) => k -> v.copy(
              weekCounts = DownloadTally.fillAndFilterWeekCounts(v.weekCounts, start, end),
              monthCounts = DownloadTally.fillAndFilterMonthCounts(v.monthCounts, start, end)) }.toMap,
            plugin = p)))
        } yield r
        case FindNumberOfDownloads(id, bn, g) =>
          // With a build number, that version's total, or 0 when it has no tally. Without one, the
          // plugin's total.
          tally(id) >>= (t => apply(g(bn.cata(b => t.versions.get(b.toString).cata(_.totalCount, 0), t.totalCount).toLong)))
        case FindAggregateDownloadTallies(i, u, g) =>
          // The range is start inclusive and end exclusive, read from the weekly collection for
          // Week and the monthly one otherwise, in _id order.
          Collection.findSomeQ(("_id" :>= i.getStart.toDate) and ("_id" :< i.getEnd.toDate))(
            db((if (u == Week) "week" else "month") + "lyAggregateDownloadTallies"))
            .map(_.sort(MongoDBObject("_id" -> 1)).toStream.map(grater[AggregateDownloadTallyWrapper].asObject(_).value)) >>= (ts => apply(g(ts)))
        // Every stored stats record, ordered by month.
        case FindAggregatePluginStats(g) => Dao.findAll(stats).map(_.map(_.value).sortBy(_.month)) >>= (ss => apply(g(ss)))
        case NumberOfPluginsForApplication(app, g) => forApp(app) >>= (ps => apply(g(ps.size)))
        case FindCategoriesForApplication(app, g) =>
          // Categories of plugins that have at least one stable version, without duplicates.
          forApp(app) >>= (ps => apply(g(ps.filter(_.versions.exists(_.stable)).flatMap(_.categories).distinct)))
        case FindSupportedPlugins(app, bn, g) =>
          // A plugin qualifies when some supported version is compatible with the application at
          // that build.
          forApp(app) >>= (ps => apply(g(ps.filter(_.versions.exists(v => v.isSupported && v.compatible(app, some(bn)))))))
        case FindPluginsForApplication(app, ls, ms, bn, u, g) => forApp(app, all("value.categories", ls) and
          all("value.marketingLabels", ms)) >>= (ps => apply(g(ps.filter(_.versions.exists(v => (u || v.stable) && v.compatible(app, bn))))))
        // With a key, only that plugin is considered. It must have a version compatible with the
        // build.
        case FindCompatiblePlugins(app, bn, k, g) => forApp(app, k.cata("value.pluginKey" :== _, Top)) >>= (ps =>
          apply(g(ps.filter(_.versions.exists(_.compatible(app, some(bn)))))))
      }
    }
  }
}
