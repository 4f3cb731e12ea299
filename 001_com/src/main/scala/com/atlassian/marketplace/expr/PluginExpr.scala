/*
 * Describes plugin operations as data, so that programs can be built as Free values over any
 * functor F into which PluginExpr injects, with the effects left to whatever runs them. Each case
 * class stores its arguments plus a slot for what comes next. For UpdatePlugin, DeletePlugin and
 * RecordDownload that slot is the next step itself; for the others it is a continuation that
 * receives the operation's answer. The Functor instance maps only that slot, which is what Free
 * needs to chain steps. The companion's helpers build one-step programs whose result is the
 * answer, and wrap Option and Stream answers in OptionT and StreamT so callers can compose them.
 */
package com.atlassian.marketplace.expr

import java.util.Date
import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.DateArithmetic.DateUnit
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.stats._
import com.atlassian.marketplace.model.spamhaus.SpamHausReturnCode
import org.joda.time.{DateTime, Interval}
import scalaz._
import scalaz.Free

/**
 * The plugin instruction set: A is the type of the next step, so Free over this trait chains
 * instructions.
 */
sealed trait PluginExpr[+A]

object PluginExpr {
  import Free._

  /**
   * Every case of the sealed trait must appear in this match; an instruction without a case would
   * throw a MatchError when a program containing it is mapped.
   */
  implicit val PluginExprFunctor: Functor[PluginExpr] = new Functor[PluginExpr] {
    // Only the continuation or result slot is mapped; the data arguments pass through unchanged.
    def map[A, B](e: PluginExpr[A])(f: A => B): PluginExpr[B] = e match {
      // For continuations, f runs after g. Mapping CreatePlugin(c, g) with f gives a step that
      // feeds the plugin to g and then g's result to f.
      case CreatePlugin(c, g) => CreatePlugin(c, f compose g)
      // Steps that return no answer apply f directly to the stored next step.
      case UpdatePlugin(o, n, a) => UpdatePlugin(o, n, f(a))
      case DeletePlugin(p, a) => DeletePlugin(p, f(a))
      case PutReview(p, r, g) => PutReview(p, r, f compose g)
      case DeleteReview(p, r, g) => DeleteReview(p, r, f compose g)
      case UpdateBanner(p, b, g) => UpdateBanner(p, b, f compose g)
      case UpdateIcon(p, i, g) => UpdateIcon(p, i, f compose g)
      case UpdateLogo(p, l, g) => UpdateLogo(p, l, f compose g)
      case RecordDownload(d, a) => RecordDownload(d, f(a))
      case FindOnePlugin(q, g) => FindOnePlugin(q, f compose g)
      case FindPlugins(q, b, g) => FindPlugins(q, b, f compose g)
      case FindPluginSummaries(q, b, g) => FindPluginSummaries(q, b, f compose g)
      case FindBanners(q, b, g) => FindBanners(q, b, f compose g)
      case FindPluginsByName(s, g) => FindPluginsByName(s, f compose g)
      case FindAllPluginsWithKeys(ks, g) => FindAllPluginsWithKeys(ks, f compose g)
      case FindAllPluginListings(g) => FindAllPluginListings(f compose g)
      case FindRecentlyUpdatedPluginListings(b, g) => FindRecentlyUpdatedPluginListings(b, f compose g)
      case FindTrendingPluginListings(b, g) => FindTrendingPluginListings(b, f compose g)
      case FindTopGrossingPluginListings(b, g) => FindTopGrossingPluginListings(b, f compose g)
      case FindPluginGridForMarketingLabel(l, g) => FindPluginGridForMarketingLabel(l, f compose g)
      case FindPluginRecommendations(k, g) => FindPluginRecommendations(k, f compose g)
      case FindPluginsWithSubmittedMarketplaceVersions(g) => FindPluginsWithSubmittedMarketplaceVersions(f compose g)
      case FindLastModifiedDate(k, g) => FindLastModifiedDate(k, f compose g)
      case FindLegacyMapping(v, g) => FindLegacyMapping(v, f compose g)
      case FindRecentReviews(g) => FindRecentReviews(f compose g)
      case FindReviewsBy(u, g) => FindReviewsBy(u, f compose g)
      case FindAkismetFlaggedReviews(g) => FindAkismetFlaggedReviews(f compose g)
      case FindUserFlaggedReviews(g) => FindUserFlaggedReviews(f compose g)
      case FindDownloadTally(id, s, t, n, g) => FindDownloadTally(id, s, t, n, f compose g)
      case FindNumberOfDownloads(id, bn, g) => FindNumberOfDownloads(id, bn, f compose g)
      case FindAggregateDownloadTallies(i, u, g) => FindAggregateDownloadTallies(i, u, f compose g)
      case FindAggregatePluginStats(g) => FindAggregatePluginStats(f compose g)
      case NumberOfPluginsForApplication(app, g) => NumberOfPluginsForApplication(app, f compose g)
      case FindCategoriesForApplication(app, g) => FindCategoriesForApplication(app, f compose g)
      case FindSupportedPlugins(app, bn, g) => FindSupportedPlugins(app, bn, f compose g)
      case FindCompatiblePlugins(app, bn, k, g) => FindCompatiblePlugins(app, bn, k, f compose g)
      case FindPluginsForApplication(app, ls, ms, bn, u, g) => FindPluginsForApplication(app, ls, ms, bn, u, f compose g)
    }
  }

  // One step whose answer r is handed back as the step's result.
  private def step[F[+_], R](e: (R => Free[F, R]) => PluginExpr[Free[F, R]])(
    implicit FF: Functor[F], FG: Injection[PluginExpr, F]): Free[F, R] =
    // e receives Return as its continuation, so when the step runs, its answer r becomes
    // Return(r), which is the program's result. FG.inj places the instruction inside F, and
    // Suspend marks it as a step still to run. For example, findPluginSummaries(q, b) builds
    // Suspend(inj(FindPluginSummaries(q, b, Return(_)))).
    Suspend[F, R](FG.inj(e(Return[F, R](_))))
  private def optionT[F[+_], R](e: (Option[R] => Free[F, Option[R]]) => PluginExpr[Free[F, Option[R]]])(
    implicit FF: Functor[F], FG: Injection[PluginExpr, F]): OptionT[({type λ[+α] = Free[F, α]})#λ, R] =
    // The Option answer becomes an OptionT, so inside an OptionT for-comprehension a None answer
    // skips the remaining steps.
    OptionT[({type λ[+α] = Free[F, α]})#λ, R](step[F, Option[R]](e))
  private def streamT[F[+_], R](e: (Stream[R] => Free[F, Stream[R]]) => PluginExpr[Free[F, Stream[R]]])(
    implicit FF: Functor[F], FG: Injection[PluginExpr, F]): StreamT[({type λ[+α] = Free[F, α]})#λ, R] =
    // The whole Stream arrives as the single answer of one step and is then exposed as a StreamT;
    // the step is not repeated for each element.
    StreamT.fromStream[({type λ[+α] = Free[F, α]})#λ, R](step[F, Stream[R]](e))

  def createPlugin[F[+_]: Functor](f: java.lang.Long => Plugin)(implicit FG: Injection[PluginExpr, F]): Free[F, Plugin] =
    // The runner applies f to a Long of its choosing to build the plugin, and the plugin it passes
    // to the continuation becomes the result.
    step[F, Plugin](CreatePlugin(f, _))
  def updatePlugin[F[+_]: Functor](o: Plugin, n: Plugin)(implicit FG: Injection[PluginExpr, F]): Free[F, Unit] =
    // No answer is passed on, so Return(()) is stored as the next step itself rather than produced
    // by a continuation; deletePlugin and recordDownload are built the same way.
    Suspend[F, Unit](FG.inj(UpdatePlugin(o, n, Return[F, Unit](()))))
  def deletePlugin[F[+_]: Functor](p: Plugin)(implicit FG: Injection[PluginExpr, F]): Free[F, Unit] =
    Suspend[F, Unit](FG.inj(DeletePlugin(p, Return[F, Unit](()))))
  def addReview[F[+_]: Functor](p: Plugin, r: Review)(implicit FG: Injection[PluginExpr, F]) =
    // addReview, deleteReview and the banner, logo and icon updates all answer with an Option, so
    // each yields an OptionT program.
    optionT[F, (Plugin, Review)](PutReview(p, r, _))
  def deleteReview[F[+_]: Functor](p: Plugin, r: Review)(implicit FG: Injection[PluginExpr, F]) =
    optionT[F, Plugin](DeleteReview(p, r, _))
  def updateBanner[F[+_]: Functor](p: Plugin, b: Option[PluginBanner])(implicit FG: Injection[PluginExpr, F]) =
    optionT[F, Plugin](UpdateBanner(p, b, _))
  def updateLogo[F[+_]: Functor](p: Plugin, l: Option[Image])(implicit FG: Injection[PluginExpr, F]) =
    optionT[F, Plugin](UpdateLogo(p, l, _))
  def updateIcon[F[+_]: Functor](p: Plugin, i: Option[Image])(implicit FG: Injection[PluginExpr, F]) =
    optionT[F, Plugin](UpdateIcon(p, i, _))
  def findPluginById[F[+_]: Functor](id: Long)(implicit FG: Injection[PluginExpr, F]) =
    // Left selects a lookup by id and Right a lookup by key, both within the same FindOnePlugin
    // instruction: findPluginById(7) sends Left(7).
    optionT[F, Plugin](FindOnePlugin(Left(id), _))
  def findPluginByKey[F[+_]: Functor](key: String)(implicit FG: Injection[PluginExpr, F]) =
    optionT[F, Plugin](FindOnePlugin(Right(key), _))
  def findPlugins[F[+_]: Functor](q: PluginQuery, b: Option[QueryBounds])(implicit FG: Injection[PluginExpr, F]) =
    // Bounds are optional for full plugins but required by findPluginSummaries.
    step[F, Cursor[Plugin]](FindPlugins(q, b, _))
  def findPluginSummaries[F[+_]: Functor](q: PluginQuery, b: QueryBounds)(implicit FG: Injection[PluginExpr, F]) =
    step[F, Cursor[PluginSummary]](FindPluginSummaries(q, b, _))
  def findAllPlugins[F[+_]: Functor](q: PluginQuery)(implicit FG: Injection[PluginExpr, F]) =
    // Reuses FindPlugins with no bounds and passes on the cursor's xs, so the stream holds the
    // elements of the single cursor the runner answers with.
    streamT[F, Plugin](k => FindPlugins(q, None, (c: Cursor[Plugin]) => k(c.xs)))
  def findPluginsByName[F[+_]: Functor](sub: String)(implicit FG: Injection[PluginExpr, F]) =
    streamT[F, Plugin](FindPluginsByName(sub, _))
  def findRecentlyUpdatedPluginListings[F[+_]: Functor](b: QueryBounds)(implicit FG: Injection[PluginExpr, F]) =
    step[F, Cursor[PluginListing]](FindRecentlyUpdatedPluginListings(b, _))
  def findRecentReviews[F[+_]: Functor](implicit FG: Injection[PluginExpr, F]) =
    streamT[F, (Plugin, Review)](FindRecentReviews(_))
  def findPluginsWithSubmittedMarketplaceVersions[F[+_]: Functor](implicit FG: Injection[PluginExpr, F]) =
    streamT[F, Plugin](FindPluginsWithSubmittedMarketplaceVersions(_))
  def findLegacyMapping[F[+_]: Functor](vid: Long)(implicit FG: Injection[PluginExpr, F]) =
    optionT[F, LegacyPluginVersionMapping](FindLegacyMapping(vid, _))
  def findReviewsBy[F[+_]: Functor](uid: Long)(implicit FG: Injection[PluginExpr, F]) =
    streamT[F, (Plugin, Review)](FindReviewsBy(uid, _))
  // The download is stamped with the time the program is built.
  def recordDownload[F[+_]: Functor](plugin: Plugin, version: PluginVersion, ipAddr: Option[String],
    referrer: Option[String], userAgent: Option[String], from: Option[String], client: Option[ClientContext],
    spamHausResult: Option[SpamHausReturnCode])(implicit FG: Injection[PluginExpr, F]): Free[F, Unit] =
    // The Download copies only the plugin's _id and the version's buildNumber, alongside the
    // request details passed in.
    Suspend[F, Unit](FG.inj(RecordDownload(Download(plugin._id, version.buildNumber, new Date, ipAddr, referrer,
      userAgent, from, client, spamHausResult), Return[F, Unit](()))))
}

/**
 * f turns a Long supplied by the runner into the plugin to create; g receives the plugin that the
 * runner hands back.
 */
case class CreatePlugin[A](f: java.lang.Long => Plugin, g: Plugin => A) extends PluginExpr[A]

/**
 * Carries no answer: a is the next step.
 */
case class DeletePlugin[A](p: Plugin, a: A) extends PluginExpr[A]

case class DeleteReview[A](p: Plugin, r: Review, f: Option[Plugin] => A) extends PluginExpr[A]

case class FindAggregateDownloadTallies[A](i: Interval, u: DateUnit, f: Stream[AggregateDownloadTally] => A)
  extends PluginExpr[A]

case class FindAggregatePluginStats[A](f: Stream[AggregatePluginStats] => A) extends PluginExpr[A]

case class FindAkismetFlaggedReviews[A](f: Stream[(Plugin, Review)] => A) extends PluginExpr[A]

case class FindAllPluginListings[A](f: Cursor[PluginListing] => A) extends PluginExpr[A]

case class FindAllPluginsWithKeys[A](keys: Stream[String], f: Stream[Plugin] => A) extends PluginExpr[A]

case class FindBanners[A](q: PluginQuery, b: QueryBounds, f: Cursor[CarouselBanner] => A) extends PluginExpr[A]

case class FindCategoriesForApplication[A](app: java.lang.Long, f: Stream[String] => A) extends PluginExpr[A]

case class FindCompatiblePlugins[A](app: java.lang.Long, buildNum: java.lang.Long, pluginKey: Option[String],
  f: Stream[Plugin] => A)
  extends PluginExpr[A]

case class FindDownloadTally[A](id: java.lang.Long, start: DateTime, end: DateTime, numVers: Option[Int],
  f: DownloadTally => A)
  extends PluginExpr[A]

case class FindLastModifiedDate[A](k: String, f: Option[DateTime] => A) extends PluginExpr[A]

case class FindLegacyMapping[A](vid: Long, f: Option[LegacyPluginVersionMapping] => A) extends PluginExpr[A]

case class FindNumberOfDownloads[A](id: java.lang.Long, bn: Option[java.lang.Long], f: Long => A) extends PluginExpr[A]

/**
 * Left holds an id and Right a plugin key.
 */
case class FindOnePlugin[A](q: Either[java.lang.Long, String], f: Option[Plugin] => A) extends PluginExpr[A]

case class FindPluginGridForMarketingLabel[A](label: String, f: Stream[PluginGridListing] => A) extends PluginExpr[A]

case class FindPluginRecommendations[A](k: String, f: Option[PluginRecommendations] => A) extends PluginExpr[A]

case class FindPluginSummaries[A](q: PluginQuery, bounds: QueryBounds, f: Cursor[PluginSummary] => A) extends PluginExpr[A]

/**
 * findAllPlugins sends None here; findPlugins passes on whatever bounds its caller gives.
 */
case class FindPlugins[A](q: PluginQuery, bounds: Option[QueryBounds], f: Cursor[Plugin] => A) extends PluginExpr[A]

case class FindPluginsByName[A](sub: String, f: Stream[Plugin] => A) extends PluginExpr[A]

case class FindPluginsForApplication[A](
  app: java.lang.Long, labels: Set[String], marketingLabels: Set[String], buildNum: Option[java.lang.Long],
  includeUnstable: Boolean, f: Stream[Plugin] => A
) extends PluginExpr[A]

case class FindPluginsWithSubmittedMarketplaceVersions[A](f: Stream[Plugin] => A) extends PluginExpr[A]

case class FindRecentReviews[A](f: Stream[(Plugin, Review)] => A) extends PluginExpr[A]

case class FindRecentlyUpdatedPluginListings[A](bounds: QueryBounds, f: Cursor[PluginListing] => A) extends PluginExpr[A]

case class FindReviewsBy[A](uid: java.lang.Long, f: Stream[(Plugin, Review)] => A) extends PluginExpr[A]

case class FindSupportedPlugins[A](app: java.lang.Long, buildNum: java.lang.Long, f: Stream[Plugin] => A) extends PluginExpr[A]

case class FindTopGrossingPluginListings[A](bounds: QueryBounds, f: Cursor[PluginListing] => A) extends PluginExpr[A]

case class FindTrendingPluginListings[A](bounds: QueryBounds, f: Cursor[PluginListing] => A) extends PluginExpr[A]

case class FindUserFlaggedReviews[A](f: Stream[(Plugin, Review)] => A) extends PluginExpr[A]

case class NumberOfPluginsForApplication[A](app: java.lang.Long, f: Int => A) extends PluginExpr[A]

/**
 * The answer is either None or the plugin and review pair, which addReview exposes through
 * OptionT.
 */
case class PutReview[A](p: Plugin, r: Review, f: Option[(Plugin, Review)] => A) extends PluginExpr[A]

/**
 * The download travels as data; a is the step that follows once it has been handled.
 */
case class RecordDownload[A](d: Download, a: A) extends PluginExpr[A]

case class UpdateBanner[A](p: Plugin, banner: Option[PluginBanner], f: Option[Plugin] => A) extends PluginExpr[A]

case class UpdateIcon[A](p: Plugin, icon: Option[Image], f: Option[Plugin] => A) extends PluginExpr[A]

case class UpdateLogo[A](p: Plugin, logo: Option[Image], f: Option[Plugin] => A) extends PluginExpr[A]

/**
 * Carries two plugins and no answer; a is the next step.
 */
case class UpdatePlugin[A](o: Plugin, n: Plugin, a: A) extends PluginExpr[A]
