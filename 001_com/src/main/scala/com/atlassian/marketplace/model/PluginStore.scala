/*
 * Declares the plugin store, parameterised by a context type C. Every operation is a Kleisli that
 * reads C and produces one of three results. Writes and counts give plain IO, lookups that may
 * find nothing give OptionT over IO, and multi-result queries give StreamT over IO. Paged finders
 * return a Cursor limited by QueryBounds, which defaults to QueryBounds.default. Two final helpers
 * are built only from the abstract queries, so every implementation gets them unchanged.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.{Cursor, liftKOIO}
import com.atlassian.marketplace.expr.QueryBounds
import scalaz.{Kleisli, OptionT, StreamT}
import scalaz.OptionT._
import scalaz.effect.IO
import scalaz.std.option.optionSyntax._
import scalaz.std.stream.streamSyntax._
import scalaz.syntax.monad._
import org.joda.time.DateTime

trait PluginStore[C] { self =>
  /**
   * The caller supplies a function from the new plugin's id to a Kleisli that builds it; the
   * implementation chooses which id to pass.
   */
  def create(f: Long => Kleisli[IO, C, Plugin]): Kleisli[IO, C, Plugin]
  def update(op: Plugin, np: Plugin): Kleisli[IO, C, Unit]
  def delete(p: Plugin): Kleisli[IO, C, Unit]
  def addReview(p: Plugin, f: String => Review): Kleisli[({type f[+a] = OptionT[IO, a]})#f, C, Review]
  def deleteReview(p: Plugin, r: Review): Kleisli[IO, C, Unit]
  def deleteReviewResponse(p: Plugin, r: Review): Kleisli[IO, C, Unit]
  def updateReview(p: Plugin, oldRev: Review, newRev: Review): Kleisli[IO, C, Unit]
  def updateBanner(p: Plugin, banner: Option[PluginBanner]): Kleisli[IO, C, Unit]
  def updateLogo(p: Plugin, img: Option[Image]): Kleisli[IO, C, Unit]
  def updateIcon(p: Plugin, img: Option[Image]): Kleisli[IO, C, Unit]
  def find(id: Long): Kleisli[({type f[+a] = OptionT[IO, a]})#f, C, Plugin]
  def findByKey(key: String): Kleisli[({type f[+a] = OptionT[IO, a]})#f, C, Plugin]
  def findAll(query: PluginQuery): Kleisli[({type f[+a] = StreamT[IO, a]})#f, C, Plugin]
  def findAllWithKeys(keys: Stream[String]): Kleisli[({type f[+a] = StreamT[IO, a]})#f, C, Plugin]
  def findAllCount(query: PluginQuery): Kleisli[IO, C, Int]
  def findAllPluginListings: Kleisli[IO, C, Stream[PluginListing]]
  /**
   * Callers that leave out bounds get QueryBounds.default.
   */
  def findSome(query: PluginQuery, bounds: QueryBounds = QueryBounds.default): Kleisli[IO, C, Cursor[Plugin]]
  def findSomeSummary(query: PluginQuery, bounds: QueryBounds = QueryBounds.default):
    Kleisli[IO, C, Cursor[PluginSummary]]
  def findByName(nameSubstring: String): Kleisli[({type f[+a] = StreamT[IO, a]})#f, C, Plugin]
  def findTrendingPluginListings(bounds: QueryBounds = QueryBounds.default):
    Kleisli[IO, C, Cursor[PluginListing]]
  def findRecentlyUpdatedPluginListings(bounds: QueryBounds = QueryBounds.default):
    Kleisli[IO, C, Cursor[PluginListing]]
  def findTopGrossingPluginListings(bounds: QueryBounds = QueryBounds.default):
    Kleisli[IO, C, Cursor[PluginListing]]
  def findWithSubmittedMarketplaceVersions:
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, C, Plugin]
  def findPluginGridForMarketingLabel(label: String):
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, C, PluginGridListing]
  def findBanners(query: PluginQuery, bounds: QueryBounds = QueryBounds.default):
    Kleisli[IO, C, Cursor[CarouselBanner]]
  def findLastModifiedDate(k: String):
    Kleisli[({type f[+a] = OptionT[IO, a]})#f, C, DateTime]
  def findPluginBayesRecommendations(pluginKey: String):
    Kleisli[({type f[+a] = OptionT[IO, a]})#f, C, PluginRecommendations]
  def findLegacyMappingByLegacyVersionId(versionId: Long):
    Kleisli[({type f[+a] = OptionT[IO, a]})#f, C, LegacyPluginVersionMapping]
  def findReviewsByUserId(id: Long):
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, C, (Plugin, Review)]
  def findUserFlaggedReviews: Kleisli[({type f[+a] = StreamT[IO, a]})#f, C, (Plugin, Review)]
  def findAkismetFlaggedReviews:
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, C, (Plugin, Review)]

  def replaceOrAddReview(p: Plugin, f: String => Review):
    Kleisli[({type f[+a] = OptionT[IO, a]})#f, C, Review]

  /**
   * A convenience method for finding all plugins owned by a given user.
   */
  final def findByVendorUser(u: User)(implicit V: VendorStore[C]): Kleisli[({type l[+a] = StreamT[IO, a]})#l, C, Plugin] =
    // The Kleisli over StreamT composes in that monad. For each vendor linked to the user's _id,
    // findAll runs with that vendor id as its only filter, and the plugins are appended in vendor
    // order. A user with no vendors yields an empty stream.
    for {
      v <- VendorStore[C].findVendorsForUserId(u._id)
      p <- findAll(PluginQuery(vendor = scalaz.std.option.some(v._id)))
    } yield p

  /**
   * A convenience method for finding a plugin by key and build number in a single call. It returns
   * both the [[Plugin]] and the [[PluginVersion]].
   */
  final def findVersionByKey(key: String, bn: Long):
    Kleisli[({type l[+a] = OptionT[IO, a]})#l, C, (Plugin, PluginVersion)] =
    // Runs in OptionT, so if findByKey finds nothing, versionFromAllCollections is never called
    // and the whole result is empty. Otherwise liftKOIO lifts p.versionFromAllCollections(bn) into
    // the same Kleisli, and its value becomes the second element of the pair.
    for {
      p <- findByKey(key)
      v <- liftKOIO[C, PluginVersion](p.versionFromAllCollections(bn))
    } yield (p, v)
}

/**
 * Summons the implicit [[PluginStore]] for a context type.
 */
object PluginStore {
  /**
   * Uses implicitly, so PluginStore[C] does not compile unless an instance is in implicit scope.
   */
  def apply[C: PluginStore]: PluginStore[C] = implicitly[PluginStore[C]]
}
