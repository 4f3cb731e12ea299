/*
 * Adapts a PluginStore over context A into one over context B, so code holding a B can use a store
 * written for A. Every method except create wraps the same-named call on A in a Kleisli that
 * applies derive to its B. It then returns A's IO, OptionT or StreamT result as it is. create
 * needs more work because its callback is typed over B. The companion's apply builds an instance
 * from a conversion function and an existing store.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.expr.QueryBounds
import scalaz.{Kleisli, OptionT, StreamT}
import scalaz.OptionT._
import scalaz.effect.IO
import scalaz.std.option.optionSyntax._
import scalaz.std.stream.streamSyntax._
import scalaz.syntax.monad._
import org.joda.time.DateTime

import Kleisli._

trait DerivePluginStore[B, A] extends PluginStore[B] {
  /**
   * The wrapped store; every read and write goes to it.
   */
  val A: PluginStore[A]
  /**
   * Run on the incoming B each time a returned Kleisli is run; A's store only ever sees its
   * output.
   */
  implicit val derive: B => A

  /**
   * The caller's id-to-Kleisli function expects a B, but A.create will run it with an A. The inner
   * Kleisli therefore closes over the outer b and ignores the a it is given, so f(id) sees the
   * very B the caller passed, while A.create itself runs with derive(b). For example, if A.create
   * hands over id 42, the plugin is built by f(42).run(b).
   */
  def create(f: Long => Kleisli[IO, B, Plugin]): Kleisli[IO, B, Plugin] =
    Kleisli[IO, B, Plugin]((b: B) => A.create((id: Long) => Kleisli[IO, A, Plugin]((a: A) => f(id).run(b))).run(derive(b)))
  /**
   * Old and new plugin are passed through unchanged; A alone decides how the update is applied.
   */
  def update(op: Plugin, np: Plugin): Kleisli[IO, B, Unit] =
    Kleisli[IO, B, Unit]((b: B) => A.update(op, np).run(derive(b)))
  def delete(p: Plugin): Kleisli[IO, B, Unit] =
    Kleisli[IO, B, Unit]((b: B) => A.delete(p).run(derive(b)))
  /**
   * A's OptionT comes back untouched, so an empty result from A stays empty for B callers.
   */
  def addReview(p: Plugin, f: String => Review): Kleisli[({type f[+a] = OptionT[IO, a]})#f, B, Review] =
    Kleisli[({type f[+a] = OptionT[IO, a]})#f, B, Review]((b: B) => A.addReview(p, f).run(derive(b)))
  def deleteReview(p: Plugin, r: Review): Kleisli[IO, B, Unit] =
    Kleisli[IO, B, Unit]((b: B) => A.deleteReview(p, r).run(derive(b)))
  def deleteReviewResponse(p: Plugin, r: Review): Kleisli[IO, B, Unit] =
    Kleisli[IO, B, Unit]((b: B) => A.deleteReviewResponse(p, r).run(derive(b)))
  def updateReview(p: Plugin, oldRev: Review, newRev: Review): Kleisli[IO, B, Unit] =
    Kleisli[IO, B, Unit]((b: B) => A.updateReview(p, oldRev, newRev).run(derive(b)))
  def updateBanner(p: Plugin, banner: Option[PluginBanner]): Kleisli[IO, B, Unit] =
    Kleisli[IO, B, Unit]((b: B) => A.updateBanner(p, banner).run(derive(b)))
  def updateLogo(p: Plugin, img: Option[Image]): Kleisli[IO, B, Unit] =
    Kleisli[IO, B, Unit]((b: B) => A.updateLogo(p, img).run(derive(b)))
  def updateIcon(p: Plugin, img: Option[Image]): Kleisli[IO, B, Unit] =
    Kleisli[IO, B, Unit]((b: B) => A.updateIcon(p, img).run(derive(b)))
  /**
   * find and findByKey keep A's OptionT, so a missing plugin shows up exactly as A reports it.
   */
  def find(id: Long): Kleisli[({type f[+a] = OptionT[IO, a]})#f, B, Plugin] =
    Kleisli[({type f[+a] = OptionT[IO, a]})#f, B, Plugin]((b: B) => A.find(id).run(derive(b)))
  def findByKey(key: String): Kleisli[({type f[+a] = OptionT[IO, a]})#f, B, Plugin] =
    Kleisli[({type f[+a] = OptionT[IO, a]})#f, B, Plugin]((b: B) => A.findByKey(key).run(derive(b)))
  /**
   * Streamed results are A's StreamT values as they are; wrapping forces no elements.
   */
  def findAllWithKeys(keys: Stream[String]): Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, Plugin] =
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, Plugin]((b: B) => A.findAllWithKeys(keys).run(derive(b)))
  def findAll(query: PluginQuery): Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, Plugin] =
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, Plugin]((b: B) => A.findAll(query).run(derive(b)))
  def findAllCount(query: PluginQuery): Kleisli[IO, B, Int] =
    Kleisli[IO, B, Int]((b: B) => A.findAllCount(query).run(derive(b)))
  /**
   * Unlike the streamed finders, this gives one whole Stream inside IO, matching PluginStore's
   * signature.
   */
  def findAllPluginListings: Kleisli[IO, B, Stream[PluginListing]] =
    Kleisli[IO, B, Stream[PluginListing]]((b: B) => A.findAllPluginListings.run(derive(b)))
  /**
   * Bounds are forwarded unchanged, so paging is decided entirely by A.
   */
  def findSome(query: PluginQuery, bounds: QueryBounds): Kleisli[IO, B, Cursor[Plugin]] =
    Kleisli[IO, B, Cursor[Plugin]]((b: B) => A.findSome(query, bounds).run(derive(b)))
  def findSomeSummary(query: PluginQuery, bounds: QueryBounds): Kleisli[IO, B, Cursor[PluginSummary]] =
    Kleisli[IO, B, Cursor[PluginSummary]]((b: B) => A.findSomeSummary(query, bounds).run(derive(b)))
  def findByName(nameSubstring: String): Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, Plugin] =
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, Plugin]((b: B) => A.findByName(nameSubstring).run(derive(b)))
  def findTrendingPluginListings(bounds: QueryBounds): Kleisli[IO, B, Cursor[PluginListing]] =
    Kleisli[IO, B, Cursor[PluginListing]]((b: B) => A.findTrendingPluginListings(bounds).run(derive(b)))
  def findRecentlyUpdatedPluginListings(bounds: QueryBounds): Kleisli[IO, B, Cursor[PluginListing]] =
    Kleisli[IO, B, Cursor[PluginListing]]((b: B) => A.findRecentlyUpdatedPluginListings(bounds).run(derive(b)))
  def findTopGrossingPluginListings(bounds: QueryBounds): Kleisli[IO, B, Cursor[PluginListing]] =
    Kleisli[IO, B, Cursor[PluginListing]]((b: B) => A.findTopGrossingPluginListings(bounds).run(derive(b)))
  def findWithSubmittedMarketplaceVersions: Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, Plugin] =
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, Plugin]((b: B) => A.findWithSubmittedMarketplaceVersions.run(derive(b)))
  def findLegacyMappingByLegacyVersionId(versionId: Long): Kleisli[({type f[+a] = OptionT[IO, a]})#f, B, LegacyPluginVersionMapping] =
    Kleisli[({type f[+a] = OptionT[IO, a]})#f, B, LegacyPluginVersionMapping]((b: B) => A.findLegacyMappingByLegacyVersionId(versionId).run(derive(b)))
  def findReviewsByUserId(id: Long): Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, (Plugin, Review)] =
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, (Plugin, Review)]((b: B) => A.findReviewsByUserId(id).run(derive(b)))
  def findAkismetFlaggedReviews: Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, (Plugin, Review)] =
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, (Plugin, Review)]((b: B) => A.findAkismetFlaggedReviews.run(derive(b)))
  def findUserFlaggedReviews: Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, (Plugin, Review)] =
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, (Plugin, Review)]((b: B) => A.findUserFlaggedReviews.run(derive(b)))
  def findPluginGridForMarketingLabel(label: String): Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, PluginGridListing] =
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, PluginGridListing]((b: B) => A.findPluginGridForMarketingLabel(label).run(derive(b)))
  def findBanners(query: PluginQuery, bounds: QueryBounds): Kleisli[IO, B, Cursor[CarouselBanner]] =
    Kleisli[IO, B, Cursor[CarouselBanner]]((b: B) => A.findBanners(query, bounds).run(derive(b)))
  def findLastModifiedDate(k: String): Kleisli[({type f[+a] = OptionT[IO, a]})#f, B, DateTime] =
    Kleisli[({type f[+a] = OptionT[IO, a]})#f, B, DateTime]((b: B) => A.findLastModifiedDate(k).run(derive(b)))
  def findPluginBayesRecommendations(pluginKey: String): Kleisli[({type f[+a] = OptionT[IO, a]})#f, B, PluginRecommendations] =
    Kleisli[({type f[+a] = OptionT[IO, a]})#f, B, PluginRecommendations]((b: B) => A.findPluginBayesRecommendations(pluginKey).run(derive(b)))
  /**
   * The review-building function is forwarded untouched; A decides whether to replace or add, and
   * which string f receives.
   */
  def replaceOrAddReview(p: Plugin, f: String => Review): Kleisli[({type f[+a] = OptionT[IO, a]})#f, B, Review] =
    Kleisli[({type f[+a] = OptionT[IO, a]})#f, B, Review]((b: B) => A.replaceOrAddReview(p, f).run(derive(b)))
}

object DerivePluginStore {
  /**
   * Makes a PluginStore by wrapping a PluginStore with the same interface but different context type.
   */
  def apply[A, B](f: B => A)(A0: PluginStore[A]): PluginStore[B] =
    // A0 is named apart from the member A, because val A = A would refer to the member itself
    // rather than to the argument.
    new DerivePluginStore[B, A] { val A = A0; implicit val derive = f }
}
