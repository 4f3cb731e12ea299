/*
 * Exposes data stores and outside services as typeclasses over an abstract monad M, so business
 * code can state what it needs as context bounds such as MPlugin or MHamlet. Each trait lists the
 * operations. Each companion offers forwarders that find the instance implicitly, a few helpers
 * built from those operations, and an implicit instance for Kleisli[IO, R, _] (for config, a
 * Kleisli over any monad) made from a store typeclass on R. A computation therefore stays a plain
 * description until it is run against an environment R and the resulting IO is performed. The
 * instances mostly adapt shapes: mapK(_.run) and mapK(_.toStream) turn each store's effect into
 * the IO[Option[_]] or IO[Stream[_]] that the traits promise, and raw long ids are wrapped into
 * tagged id types.
 */
package com.atlassian.marketplace

import java.io.InputStream
import java.util.Date

import auth.{Account, AuthenticationSupport, Authentication}
import expr.QueryBounds
import http.{EmailSender, Links}
import io.{ uuid => ioUuid }
import external.akismet.{Commenter, Akismet}
import external.answers.{QuestionSearchParams, QuestionSearchResult, AtlassianAnswers}
import external.approvals.{ApprovalsJira, IssueCreatedResult}
import external.hamlet.{HamsAddOn, HamsPricing, HamsProduct, HamsVendor, HamletCache, Hamlet}
import external.{ServiceGeneralError, ServiceResult}
import files.{StoredFile, FileStore}
import model._
import model.stats.DownloadTallyStore
import search.{SearchParams, SearchResult, Search}
import scalaz.{Functor, Kleisli, Monad, NonEmptyList, StreamT, Tag}
import scalaz.std.function._
import scalaz.std.option._
import scalaz.syntax.foldable._
import scalaz.syntax.monad._
import scalaz.syntax.order._
import scalaz.syntax.validation._
import scalaz.syntax.std.option._
import scalaz.effect.{MonadIO, IO}

/**
 * Typeclasses that expose the service stores in an abstract monad M.
 *
 * Each companion offers forwarders taking the typeclass implicitly, and an implicit
 * instance for a Kleisli reading the matching store (usually Kleisli[IO, R, _]).
 */

trait MConfig[M[_]] {
  /**
   * None means no base URI is configured for the environment; callers have to handle that case,
   * unlike configMacBaseUri, which always yields a value.
   */
  def configBaseUri : M[Option[AbsoluteURI]]
  def configCloudfront : M[Option[CloudFrontConfig]]
  def configMacBaseUri : M[AbsoluteURI]
  def configAnswersWebUri : M[AbsoluteURI]
  def configCache : M[Boolean]
  def configEsi : M[Boolean]
}

/**
 * Forwarders let callers write MConfig.configCache[M] without naming the instance. They take M[+_]
 * while the trait takes M[_], so only covariant type constructors (Kleisli aliases included) can
 * be used through them.
 */
object MConfig {
  /**
   * Summons the implicit instance, so MConfig[M].configEsi reads like a method call on the
   * typeclass.
   */
  def apply[M[+_]](implicit M: MConfig[M]): MConfig[M] = M
  def configBaseUri[M[+_]](implicit M: MConfig[M]): M[Option[AbsoluteURI]] = M.configBaseUri
  def configCloudfront[M[+_]](implicit M: MConfig[M]): M[Option[CloudFrontConfig]] = M.configCloudfront
  def configMacBaseUri[M[+_]](implicit M: MConfig[M]): M[AbsoluteURI] = M.configMacBaseUri
  def configAnswersWebUri[M[+_]](implicit M: MConfig[M]): M[AbsoluteURI] = M.configAnswersWebUri
  def configCache[M[+_]](implicit M: MConfig[M]): M[Boolean] = M.configCache
  def configEsi[M[+_]](implicit M: MConfig[M]): M[Boolean] = M.configEsi
  /**
   * Works for any monad M, not just IO. Each ConfigManager reader is mapped with M.point, so its
   * result is a pure value lifted into M, and reading config adds no effect of its own beyond what
   * M does on point.
   */
  implicit def KleisliMConfig[M[+_], R](implicit M: Monad[M], R: ConfigManager[R]): MConfig[({type λ[α] = Kleisli[M, R, α]})#λ] =
    new MConfig[({type λ[α] = Kleisli[M, R, α]})#λ] {
      // Each field is a val built once per instance; the Kleisli only describes the read, so the
      // environment R is consulted fresh on every run.
      val configBaseUri = R.baseUri.mapK(a => M.point(a))
      val configCloudfront = R.cloudfront.mapK(a => M.point(a))
      val configMacBaseUri = R.macBaseUri.mapK(a => M.point(a))
      val configAnswersWebUri = R.answersWebUri.mapK(a => M.point(a))
      val configCache = R.cache.mapK(a => M.point(a))
      val configEsi = R.esi.mapK(a => M.point(a))
    }
}

/**
 * Finder methods that return Cursor take QueryBounds (default QueryBounds.default) and give back a
 * bounded window. Those that return Stream hand back everything the store matched, so only use
 * them where the full result set is acceptable.
 */
trait MPlugin[M[_]] {
  /**
   * The store chooses the new id and passes it to f, which must build the complete Plugin around
   * it; the stored plugin is returned.
   */
  def createPlugin(f: Plugin.Id => Plugin): M[Plugin]
  def findAkismetFlaggedReviews: M[Stream[(Plugin, Review)]]
  def findAllPlugins(query: PluginQuery): M[Stream[Plugin]]
  def findAllPluginsCount(query: PluginQuery): M[Int]
  def findBanners(query: PluginQuery, bounds: QueryBounds = QueryBounds.default): M[Cursor[CarouselBanner]]
  def findLegacyMappingByLegacyVersionId(vid: Long): M[Option[LegacyPluginVersionMapping]]
  def findPlugin(id: Plugin.Id): M[Option[Plugin]]
  def findPluginByKey(key: String): M[Option[Plugin]]
  def findPluginGridForMarketingLabel(label: String): M[Stream[PluginGridListing]]
  def findRecentlyUpdatedPluginListings(bounds: QueryBounds = QueryBounds.default): M[Cursor[PluginListing]]
  def findReviewsByUserId(id: User.Id): M[Stream[(Plugin, Review)]]
  def findSomePlugins(query: PluginQuery, bounds: QueryBounds = QueryBounds.default): M[Cursor[Plugin]]
  def findSomePluginSummaries(query: PluginQuery, bounds: QueryBounds = QueryBounds.default): M[Cursor[PluginSummary]]
  def findTopGrossingPluginListings(bounds: QueryBounds = QueryBounds.default): M[Cursor[PluginListing]]
  def findTrendingPluginListings(bounds: QueryBounds = QueryBounds.default): M[Cursor[PluginListing]]
  def findUserFlaggedReviews: M[Stream[(Plugin, Review)]]
  def findWithSubmittedMarketplaceVersions: M[Stream[Plugin]]
  /**
   * f receives the id the store assigns or keeps for the review, so the caller never makes review
   * ids itself.
   */
  def replaceOrAddReview(p: Plugin)(f : Review.Id => Review): M[Option[Review]]
  /**
   * Both the previous and the updated plugin are passed on, as with the other update operations in
   * this document; callers must hand over the value they read, not a rebuilt one.
   */
  def updatePlugin(op: Plugin, np: Plugin): M[Unit]
  def updateBanner(p: Plugin, b: Option[PluginBanner]): M[Unit]
  def updateLogo(p: Plugin, i: Option[Image]): M[Unit]
  def updateIcon(p: Plugin, i: Option[Image]): M[Unit]
  def updateReview(p: Plugin, oldRev: Review, newRev: Review): M[Unit]
  def deletePlugin(p: Plugin): M[Unit]
}

/**
 * Besides forwarders, holds helpers that combine plugin queries with vendor lookups, plus the
 * IO-backed instance.
 */
object MPlugin {
  /**
   * Shorthand for a Kleisli over IO reading environment C.
   */
  type MpacK[C, A] = Kleisli[IO, C, A]

  @inline def apply[M[+_]](implicit M: MPlugin[M]): MPlugin[M] = M
  def createPlugin[M[+_]](f: (Plugin.Id) => Plugin)(implicit M: MPlugin[M]) = M.createPlugin(f)
  def findAkismetFlaggedReviews[M[+_]](implicit M: MPlugin[M]) = M.findAkismetFlaggedReviews
  def findAllPlugins[M[+_]](query: PluginQuery)(implicit M: MPlugin[M]) = M.findAllPlugins(query)
  def findAllPluginsCount[M[+_]](query: PluginQuery)(implicit M: MPlugin[M]) = M.findAllPluginsCount(query)
  def findBanners[M[+_]](query: PluginQuery, bounds: QueryBounds = QueryBounds.default)(implicit M: MPlugin[M]) = M.findBanners(query, bounds)
  def findLegacyMappingByLegacyVersionId[M[+_]](vid: Long)(implicit M: MPlugin[M]) = M.findLegacyMappingByLegacyVersionId(vid)
  def findPlugin[M[+_]](id: Plugin.Id)(implicit M: MPlugin[M]) = M.findPlugin(id)
  def findPluginByKey[M[+_]](key: String)(implicit M: MPlugin[M]) = M.findPluginByKey(key)
  def findPluginGridForMarketingLabel[M[+_]](label: String)(implicit M: MPlugin[M]) = M.findPluginGridForMarketingLabel(label)
  def findRecentlyUpdatedPluginListings[M[+_]](bounds: QueryBounds = QueryBounds.default)(implicit M: MPlugin[M]) = M.findRecentlyUpdatedPluginListings(bounds)
  def findReviewsByUserId[M[+_]](id: User.Id)(implicit M: MPlugin[M]) = M.findReviewsByUserId(id)
  def findSomePlugins[M[+_]](query: PluginQuery, bounds: QueryBounds = QueryBounds.default)(implicit M: MPlugin[M]) = M.findSomePlugins(query, bounds)
  def findSomePluginSummaries[M[+_]](query: PluginQuery, bounds: QueryBounds = QueryBounds.default)(implicit M: MPlugin[M]) = M.findSomePluginSummaries(query, bounds)
  def findTopGrossingPluginListings[M[+_]](bounds: QueryBounds = QueryBounds.default)(implicit M: MPlugin[M]) = M.findTopGrossingPluginListings(bounds)
  def findTrendingPluginListings[M[+_]](bounds: QueryBounds = QueryBounds.default)(implicit M: MPlugin[M]) = M.findTrendingPluginListings(bounds)
  def findUserFlaggedReviews[M[+_]](implicit M: MPlugin[M]) = M.findUserFlaggedReviews
  def findWithSubmittedMarketplaceVersions[M[+_]](implicit M: MPlugin[M]) = M.findWithSubmittedMarketplaceVersions
  def replaceOrAddReview[M[+_]](p: Plugin)(f : Review.Id => Review)(implicit M: MPlugin[M]) = M.replaceOrAddReview(p)(f)
  def updatePlugin[M[+_]](op: Plugin, np: Plugin)(implicit M: MPlugin[M]) = M.updatePlugin(op, np)
  def updateBanner[M[+_]](p: Plugin, b: Option[PluginBanner])(implicit M: MPlugin[M]) = M.updateBanner(p, b)
  def updateLogo[M[+_]](p: Plugin, i: Option[Image])(implicit M: MPlugin[M]) = M.updateLogo(p, i)
  def updateIcon[M[+_]](p: Plugin, i: Option[Image])(implicit M: MPlugin[M]) = M.updateIcon(p, i)
  def updateReview[M[+_]](p: Plugin, oldRev: Review, newRev: Review)(implicit M: MPlugin[M]) = M.updateReview(p, oldRev, newRev)
  def deletePlugin[M[+_]](p: Plugin)(implicit M: MPlugin[M]) = M.deletePlugin(p)

  /**
   * Restricts the query to one vendor and to PluginApproved status, sorted ByName. The caller's
   * bounds pass through unchanged, so paging stays in the caller's hands.
   */
  def approvedPluginsFrom[M[+_] : MPlugin](vid: Vendor.Id, bounds: QueryBounds): M[Cursor[Plugin]] =
    findSomePlugins[M](PluginQuery(vendor = some(vid), approvalStatus = some(PluginApproved), sort = ByName), bounds)
  /**
   * Reviews are keyed by user id, so only the user's _id is used; the rest of the User is ignored.
   */
  def pluginsReviewedBy[M[+_] : MPlugin](user: User): M[Stream[(Plugin, Review)]] = findReviewsByUserId[M](user._id)

  /**
   * Needs MVendor as well as MPlugin because the path from user to plugins runs through the
   * vendors the user belongs to. Monad is needed to sequence the per-vendor queries.
   */
  def findPluginsByVendorUser[M[+_] : Monad : MPlugin : MVendor](u: User): M[Stream[Plugin]] = {
    // StreamT flattens the nested loop. Vendors are fetched once, then findAllPlugins runs once
    // per vendor in stream order, and each vendor's plugins are appended in turn; a user with no
    // vendors yields an empty stream and no plugin query at all.
    def ps: StreamT[M, Plugin] = for {
      v <- StreamT.fromStream(MVendor.findVendorsForUserId[M](u._id))
      p <- StreamT.fromStream(findAllPlugins[M](PluginQuery(vendor = some(v._id))))
    } yield p
    // toStream runs every per-vendor query in M and gathers the results, so the whole list is
    // built before the caller sees any of it.
    ps.toStream
  }

  /**
   * Instance used when M is Kleisli[IO, R, _] and R has a PluginStore; every method is a thin
   * adapter onto R.
   */
  implicit def KleisliIOMPlugin[R](implicit R: PluginStore[R]): MPlugin[({type λ[α] = Kleisli[IO, R, α]})#λ] = new MPlugin[({type λ[α] = Kleisli[IO, R, α]})#λ] {
    // The store's create expects a factory that yields a Kleisli. Mapping f (through the Functor
    // for functions) wraps each built plugin in a Kleisli that ignores the environment and points
    // the value into IO.
    def createPlugin(f: (Plugin.Id) => Plugin) = R.create(f map (p => Kleisli[IO, R, Plugin](_ => p.point[IO])))
    // mapK(_.toStream) gathers the store's effectful stream into a single IO[Stream], which forces
    // the full result when run.
    val findAkismetFlaggedReviews = R.findAkismetFlaggedReviews.mapK(_.toStream)
    def findAllPlugins(q: PluginQuery) = R.findAll(q).mapK(_.toStream)
    def findAllPluginsCount(q: PluginQuery) = R.findAllCount(q)
    def findBanners(q: PluginQuery, b: QueryBounds) = R.findBanners(q, b)
    // mapK(_.run) unwraps the store's optional result into the IO[Option] shape; a missing mapping
    // comes back as None.
    def findLegacyMappingByLegacyVersionId(vid: Long) = R.findLegacyMappingByLegacyVersionId(vid).mapK(_.run)
    def findPlugin(id: Plugin.Id) = R.find(id).mapK(_.run)
    def findPluginByKey(k: String) = R.findByKey(k).mapK(_.run)
    def findPluginGridForMarketingLabel(l: String) = R.findPluginGridForMarketingLabel(l).mapK(_.toStream)
    def findRecentlyUpdatedPluginListings(b: QueryBounds) = R.findRecentlyUpdatedPluginListings(b)
    def findReviewsByUserId(id: User.Id) = R.findReviewsByUserId(id).mapK(_.toStream)
    def findSomePlugins(q: PluginQuery, b: QueryBounds) = R.findSome(q, b)
    def findSomePluginSummaries(q: PluginQuery, b: QueryBounds) = R.findSomeSummary(q, b)
    def findTopGrossingPluginListings(b: QueryBounds) = R.findTopGrossingPluginListings(b)
    def findTrendingPluginListings(b: QueryBounds) = R.findTrendingPluginListings(b)
    val findUserFlaggedReviews = R.findUserFlaggedReviews.mapK(_.toStream)
    val findWithSubmittedMarketplaceVersions = R.findWithSubmittedMarketplaceVersions.mapK(_.toStream)
    // The store hands over a raw id value s, which is wrapped as Review.Id before the caller's
    // factory f sees it.
    def replaceOrAddReview(p: Plugin)(f : Review.Id => Review) = R.replaceOrAddReview(p, s => f(Review.Id(s))).mapK(_.run)
    def updatePlugin(op: Plugin, np: Plugin) = R.update(op, np)
    def updateBanner(p: Plugin, b: Option[PluginBanner]) = R.updateBanner(p, b)
    def updateLogo(p: Plugin, i: Option[Image]) = R.updateLogo(p, i)
    def updateIcon(p: Plugin, i: Option[Image]) = R.updateIcon(p, i)
    def updateReview(p: Plugin, oldRev: Review, newRev: Review) = R.updateReview(p, oldRev, newRev)
    def deletePlugin(p: Plugin) = R.delete(p)
  }
}

/**
 * serveFile lets the caller's IO consume the StoredFile while the store serves it; storeFile and
 * deleteFile act on a name chosen by the caller.
 */
trait MFile[M[_]] {
  /**
   * f runs only on a file the store serves; its result comes back inside Option, so the caller
   * must handle None.
   */
  def serveFile[A](fileName: String)(f: StoredFile => IO[A]): M[Option[A]]
  def storeFile(fileName: String, contentType: String, is: InputStream): M[Unit]
  def deleteFile(fileName: String): M[Unit]
}

/**
 * uniqueFileName is the helper meant to produce names for storeFile.
 */
object MFile {
  @inline def apply[M[+_]](implicit M: MFile[M]): MFile[M] = M
  def serveFile[A, M[+_]](fileName: String)(f: StoredFile => IO[A])(implicit M: MFile[M]) = M.serveFile(fileName)(f)
  def storeFile[M[+_]](fileName: String, contentType: String, is: InputStream)(implicit M: MFile[M]) = M.storeFile(fileName, contentType, is)
  def deleteFile[M[+_]](fileName: String)(implicit M: MFile[M]) = M.deleteFile(fileName)
  /**
   * A fresh UUID is drawn from IO every time the returned action runs, so running it twice gives
   * two different names even with identical arguments.
   */
  def uniqueFileName[M[+_] : MonadIO: MFile](path: NonEmptyList[String], baseName: Option[String] = None,
                                       extension: Option[String] = None): M[String] = {
    // Joins path segments, the UUID and the optional base name with "/", then appends the
    // extension as is, with no dot added. With path ("images", "logos"), baseName Some("logo") and
    // extension Some(".png") the result is images/logos/<uuid>/logo.png; without a base name it is
    // images/logos/<uuid>.png.
    ioUuid.liftIO[M] map { uuid =>
      (path.toList ::: List(uuid) ::: baseName.toList).mkString("/") + extension.getOrElse("")
    }
  }

  implicit def KleisliIOMFile[R](implicit R: FileStore[R]): MFile[({type λ[α] = Kleisli[IO, R, α]})#λ] = new MFile[({type λ[α] = Kleisli[IO, R, α]})#λ] {
    // mapK(_.run) turns the store's optional serve result into the IO[Option[A]] that the trait
    // requires.
    def serveFile[A](fileName: String)(f: StoredFile => IO[A]) = R.serve(fileName, f).mapK(_.run)
    def storeFile(fileName: String, contentType: String, is: InputStream) = R.store(fileName, contentType, is)
    def deleteFile(fileName: String) = R.delete(fileName)
  }
}

/**
 * Applications are found by id, key, name or status; versions live inside the Application and
 * change through updateApplication.
 */
trait MApplication[M[_]] {
  def createApplication(f: Application.Id => Application): M[Application]
  def findAllApplications: M[Stream[Application]]
  def findAllApplicationsWithStatus(status: ApplicationStatus): M[Stream[Application]]
  def findAllApplicationSummariesWithStatus(status: ApplicationStatus): M[Stream[ApplicationSummary]]
  def findApplicationById(id: Application.Id): M[Option[Application]]
  def findApplicationByKey(key: String): M[Option[Application]]
  def findApplicationByName(name: String): M[Option[Application]]
  def findApplicationsByIds(ids: List[Application.Id]): M[Stream[Application]]
  def findApplicationSummaryByKey(key: String): M[Option[ApplicationSummary]]
  /**
   * Yields an Option[Boolean], so callers must tell an absent result apart from a false one as the
   * store defines them.
   */
  def removeApplicationByKey(key: String): M[Option[Boolean]]
  def updateApplication(oldApp: Application, newApp: Application): M[Unit]
}

/**
 * Adds helpers that work out which applications a plugin or plugin version supports, and that add
 * or replace one application version.
 */
object MApplication {
  @inline def apply[M[+_]](implicit M: MApplication[M]): MApplication[M] = M
  def createApplication[M[+_]](f: Application.Id => Application)(implicit M: MApplication[M]) = M.createApplication(f)
  def findAllApplications[M[+_]](implicit M: MApplication[M]) = M.findAllApplications
  /**
   * Gathers the application id of every compatibility across the chosen versions and removes
   * duplicates, so each application is asked for once.
   */
  def findApplicationsCompatibleWithPlugin[M[+_] : MApplication](p: Plugin) = {
    // a plugin without versions falls back to all of its non-deleted versions
    def vs: List[PluginVersion] =
      if (p.versions.isEmpty) p.allNonDeletedVersions else p.versions
    def apps: List[Application.Id] =
      // For example, versions with compatibilities [A, B] and [A] give ids [A, B]. A plugin whose
      // versions list no compatibilities gives an empty id list.
      vs.flatMap(pv => pv.compatibilities.map(_.application)).distinct
    findApplicationsByIds[M](apps)
  }
  /**
   * The single-version form of the helper above; it reads only this version's compatibilities,
   * with no fallback.
   */
  def findApplicationsCompatibleWithPluginVersion[M[+_] : MApplication](pv: PluginVersion) =
    findApplicationsByIds[M](pv.compatibilities.map(_.application).distinct)
  def findAllApplicationsWithStatus[M[+_]](status: ApplicationStatus)(implicit M: MApplication[M]) = M.findAllApplicationsWithStatus(status)
  def findAllApplicationSummariesWithStatus[M[+_]](status: ApplicationStatus)(implicit M: MApplication[M]) = M.findAllApplicationSummariesWithStatus(status)
  def findApplicationById[M[+_]](id: Application.Id)(implicit M: MApplication[M]) = M.findApplicationById(id)
  def findApplicationByKey[M[+_]](key: String)(implicit M: MApplication[M]) = M.findApplicationByKey(key)
  def findApplicationByName[M[+_]](name: String)(implicit M: MApplication[M]) = M.findApplicationByName(name)
  def findApplicationsByIds[M[+_]](ids: List[Application.Id])(implicit M: MApplication[M]) = M.findApplicationsByIds(ids)
  def findApplicationSummaryByKey[M[+_]](key: String)(implicit M: MApplication[M]) = M.findApplicationSummaryByKey(key)
  def removeApplicationByKey[M[+_]](key: String)(implicit M: MApplication[M]) = M.removeApplicationByKey(key)
  def updateApplication[M[+_]](oldApp: Application, newApp: Application)(implicit M: MApplication[M]) = M.updateApplication(oldApp, newApp)

  /**
   * Replaces any existing version with the same build number by v and keeps the list ordered
   * ascending by build number, then stores the result as an update of o.
   */
  def addOrReplaceVersion[M[+_] : MApplication](o: Application, v: ApplicationVersion): M[Unit] = {
    import Application.BuildNumber.ApplicationBuildNumberOrder
    // For example, builds 100, 200 and 300 with a new v at 200 become 100, new 200, 300. A new
    // build 150 becomes 100, 150, 200, 300.
    val versions = (v :: o.versions.filter(_.buildNumber /== v.buildNumber)).sortWith(_.buildNumber lt _.buildNumber)
    val n = o.copy(versions = versions)
    // Passes the untouched o as the old value, so o must be the application exactly as the caller
    // read it.
    updateApplication[M](o, n)
  }

  implicit def KleisliIOMApplication[R](implicit R: ApplicationStore[R]): MApplication[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MApplication[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      // The store supplies a raw id l, which is wrapped as Application.Id before the caller's
      // factory builds the application.
      def createApplication(f: Application.Id => Application) = R.create(l => f(Application.Id(l)))
      val findAllApplications = R.findAll.mapK(_.toStream)
      def findAllApplicationsWithStatus(s: ApplicationStatus) = R.findAllWithStatus(s).mapK(_.toStream)
      def findAllApplicationSummariesWithStatus(s: ApplicationStatus) = R.findAllSummariesWithStatus(s).mapK(_.toStream)
      def findApplicationById(id: Application.Id) = R.findById(id).mapK(_.run)
      def findApplicationByKey(k: String) = R.findByKey(k).mapK(_.run)
      def findApplicationByName(name: String) = R.findByName(name).mapK(_.run)
      def findApplicationsByIds(ids: List[Application.Id]) = R.findByIds(ids).mapK(_.toStream)
      def findApplicationSummaryByKey(key: String) = R.findSummaryByKey(key).mapK(_.run)
      def removeApplicationByKey(k: String) = R.removeByKey(k).mapK(_.run)
      def updateApplication(o: Application, n: Application) = R.update(o, n)
    }
}

/**
 * Submissions are created with a store-assigned id, looked up, and deleted; there is no update
 * operation.
 */
trait MArtifactSubmission[M[_]] {
  def createArtifactSubmission(i: ArtifactSubmission.Id => ArtifactSubmission): M[ArtifactSubmission]
  def findArtifactSubmission(id: ArtifactSubmission.Id): M[Option[ArtifactSubmission]]
  def deleteArtifactSubmission(p: ArtifactSubmission): M[Unit]
}

object MArtifactSubmission {
  @inline def apply[M[+_]](implicit M: MArtifactSubmission[M]): MArtifactSubmission[M] = M
  def createArtifactSubmission[M[+_]](i: ArtifactSubmission.Id => ArtifactSubmission)(implicit M: MArtifactSubmission[M]) = M.createArtifactSubmission(i)
  def findArtifactSubmission[M[+_]](id: ArtifactSubmission.Id)(implicit M: MArtifactSubmission[M]) = M.findArtifactSubmission(id)
  def deleteArtifactSubmission[M[+_]](p: ArtifactSubmission)(implicit M: MArtifactSubmission[M]) = M.deleteArtifactSubmission(p)

  implicit def KleisliIOMArtifactSubmission[R](implicit R: ArtifactSubmissionStore[R]): MArtifactSubmission[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MArtifactSubmission[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      // The store's raw long is tagged with Tag[Long, ArtifactSubmission] to form the typed id
      // that the factory expects.
      def createArtifactSubmission(i: ArtifactSubmission.Id => ArtifactSubmission) = R.create(l => i(Tag[Long, ArtifactSubmission](l)))
      def findArtifactSubmission(id: ArtifactSubmission.Id) = R.find(id).mapK(_.run)
      def deleteArtifactSubmission(p: ArtifactSubmission) = R.delete(p)
    }
}

/**
 * Unlike the other stores here, ids are plain java.lang.Long values, passed through without
 * tagging.
 */
trait MPluginSubmission[M[_]] {
  def createPluginSubmission(f: java.lang.Long => PluginSubmission): M[PluginSubmission]
  def findPluginSubmission(id: java.lang.Long): M[Option[PluginSubmission]]
  def updatePluginSubmission(oldS: PluginSubmission, newS: PluginSubmission): M[Unit]
}

object MPluginSubmission {
  def createPluginSubmission[M[+_]](f: java.lang.Long => PluginSubmission)(implicit M: MPluginSubmission[M]) = M.createPluginSubmission(f)
  def findPluginSubmission[M[+_]](id: java.lang.Long)(implicit M: MPluginSubmission[M]) = M.findPluginSubmission(id)
  def updatePluginSubmission[M[+_]](o: PluginSubmission, n: PluginSubmission)(implicit M: MPluginSubmission[M]) = M.updatePluginSubmission(o, n)

  implicit def KleisliIOMPluginSubmission[R](implicit R: PluginSubmissionStore[R]): MPluginSubmission[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MPluginSubmission[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      // The factory is passed straight through because the store and trait share the
      // java.lang.Long id type.
      def createPluginSubmission(f: java.lang.Long => PluginSubmission) = R.create(f)
      def findPluginSubmission(id: java.lang.Long) = R.find(id).mapK(_.run)
      def updatePluginSubmission(o: PluginSubmission, n: PluginSubmission) = R.update(o, n)
    }
}

/**
 * authAccount and authenticate take no arguments, so they depend on what the environment carries.
 * The other operations work on an explicit username and password.
 */
trait MAuth[M[_]] {
  /**
   * The factory receives the id chosen for the new user. The Boolean result is whatever the
   * authentication backend reports for the addition.
   */
  def addAuthAccount(f: User.Id => User, password: String): M[Boolean]
  def authAccount: M[Option[Account]]
  def authenticate: M[Option[Account]]
  def authAccountExists(username: String): M[Boolean]
  def updatePassword(username: String, password: String): M[Boolean]
  def checkPassword(username: String, password: String): M[Boolean]
}

/**
 * isAuthenticated is the one derived helper; everything else forwards.
 */
object MAuth {
  @inline def apply[M[+_]](implicit M: MAuth[M]): MAuth[M] = M
  def addAuthAccount[M[+_]](f: User.Id => User, password: String)(implicit M: MAuth[M]) = M.addAuthAccount(f, password)
  def authAccount[M[+_]](implicit M: MAuth[M]) = M.authAccount
  def authenticate[M[+_]](implicit M: MAuth[M]) = M.authenticate
  def authAccountExists[M[+_]](username: String)(implicit M: MAuth[M]) = M.authAccountExists(username)
  def updatePassword[M[+_]](username: String, password: String)(implicit M: MAuth[M]) = M.updatePassword(username, password)
  def checkPassword[M[+_]](username: String, password: String)(implicit M: MAuth[M]) = M.checkPassword(username, password)
  /**
   * Only needs a Functor: it maps the current account's presence to a Boolean without running any
   * further lookup.
   */
  def isAuthenticated[M[+_] : Functor : MAuth] = Functor[M].map(authAccount[M])(_.isDefined)

  /**
   * Needs two instances on R: Authentication for user and password operations, and
   * AuthenticationSupport for reading the current account.
   */
  implicit def KleisliIOMAuth[R](implicit A: Authentication[R], AS: AuthenticationSupport[R]): MAuth[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MAuth[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      def addAuthAccount(f: User.Id => User, p: String) = A.addUser(f, p)
      // pointK adapts AS.account to the Kleisli shape; authenticate below does the same with
      // AS.authenticate().
      def authAccount = pointK[IO, R, Option[Account]](AS.account)
      def authenticate = pointK[IO, R, Option[Account]](AS.authenticate())
      def authAccountExists(u: String) = A.userExists(u)
      def updatePassword(u: String, p: String) = A.updatePassword(u, p)
      // Builds the Kleisli by hand because A.authenticate needs the environment r in two
      // successive argument lists, followed by AS.UserS. The result is true exactly when that call
      // yields a defined value, so a bad password and an unknown user both give false.
      def checkPassword(u: String, p: String) = Kleisli((r: R) => A.authenticate(u, p)(r)(r)(AS.UserS).isDefined)
    }
}

/**
 * Download counts are asked for through any type with a PluginIdentifier instance, so callers may
 * pass whatever identifies a plugin rather than a full Plugin.
 */
trait MDownloadTally[M[_]] {
  def numberOfDownloads[P : PluginIdentifier](plugin: P): M[Int]
  def numberOfDownloadsForVersion[P : PluginIdentifier](plugin: P, version: PluginVersion): M[Int]
  def updatePlugin(plugin: Plugin): M[Unit]
}

/**
 * The forwarders take the PluginIdentifier as an explicit implicit parameter and pass it on
 * implicitly to the trait's context bound.
 */
object MDownloadTally {
  def numberOfDownloads[M[+_], P](plugin: P)(implicit M: MDownloadTally[M], P: PluginIdentifier[P]): M[Int] =
    M.numberOfDownloads(plugin)
  def numberOfDownloadsForVersion[M[+_], P](plugin: P, version: PluginVersion)(implicit M: MDownloadTally[M], P: PluginIdentifier[P]): M[Int] =
    M.numberOfDownloadsForVersion(plugin, version)
  def updatePlugin[M[+_]](plugin: Plugin)(implicit M: MDownloadTally[M]) = M.updatePlugin(plugin)

  implicit def KleisliIOMDownloadTally[R](implicit R: DownloadTallyStore[R]): MDownloadTally[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MDownloadTally[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      def numberOfDownloads[P : PluginIdentifier](p: P) = R.numberOfDownloads(p)
      // The store takes the plugin and version as one tuple, so they are paired here.
      def numberOfDownloadsForVersion[P : PluginIdentifier](p: P, v: PluginVersion) = R.numberOfDownloadsForVersion((p, v))
      // Passes Plugin.PluginPluginIdentifiers explicitly, which fixes the instance the store uses
      // for a Plugin.
      def updatePlugin(p: Plugin) = R.updatePlugin(p)(Plugin.PluginPluginIdentifiers)
    }
}

/**
 * Queries plugins and categories scoped to one application id.
 */
trait MApplicationPlugins[M[_]] {
  def findCategoriesForApplication(app: Application.Id): M[Stream[String]]
  /**
   * By default the plugin query has empty category and label sets, no build number and
   * includeUnstable false.
   */
  def findPluginsForApplication(
   app: Application.Id,
   categories: Set[String] = Set(),
   marketingLabels: Set[String] = Set(),
   buildNum: Option[Application.BuildNumber] = None,
   includeUnstable: Boolean = false
   ): M[Stream[Plugin]]
  def numberOfPluginsForApplication(app: Application.Id): M[Long]
}

/**
 * The forwarder repeats the trait's defaults, so a call through the companion behaves like a
 * direct call with omitted arguments.
 */
object MApplicationPlugins {
  @inline def apply[M[+_]](implicit M: MApplicationPlugins[M]): MApplicationPlugins[M] = M
  def findCategoriesForApplication[M[+_]](app: Application.Id)(implicit M: MApplicationPlugins[M]) = M.findCategoriesForApplication(app)
  def findPluginsForApplication[M[+_]]
  (app: Application.Id, categories: Set[String] = Set(), marketingLabels: Set[String] = Set(), buildNum: Option[Application.BuildNumber] = None, includeUnstable: Boolean = false)(implicit M: MApplicationPlugins[M]) =
    M.findPluginsForApplication(app, categories, marketingLabels, buildNum, includeUnstable)
  def numberOfPluginsForApplication[M[+_]](app: Application.Id)(implicit M: MApplicationPlugins[M]) = M.numberOfPluginsForApplication(app)

  implicit def KleisliIOMApplicationPlugins[R](implicit R: ApplicationPluginsStore[R]): MApplicationPlugins[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MApplicationPlugins[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      def findCategoriesForApplication(app: Application.Id) = R.findCategoriesForApplication(app).mapK(_.toStream)
      def findPluginsForApplication(a: Application.Id, cs: Set[String], ms: Set[String], bn: Option[Application.BuildNumber], u: Boolean) =
        R.findPluginsForApplication(a, cs, ms, bn, u).mapK(_.toStream)
      // The store's count is widened to Long with map, since the trait promises M[Long].
      def numberOfPluginsForApplication(a: Application.Id) = R.numberOfPluginsForApplication(a).map(_.toLong)
    }
}

/**
 * findAllVendors gives a default for the query but not for bounds, so every caller must pass a
 * bounds value, possibly None.
 */
trait MVendor[M[_]] {
  def findAllVendors(q: VendorQuery = VendorQuery(), bounds: Option[QueryBounds]): M[Cursor[Vendor]]
  def findVendor(id: Vendor.Id): M[Option[Vendor]]
  def findVendorsForUserId(id: User.Id): M[Stream[Vendor]]
  def createVendor(f: Long => Vendor): M[Vendor]
  def updateVendor(oldV: Vendor, newV: Vendor): M[Unit]
  def updateVendorLogo(v: Vendor, i: Option[Image]): M[Unit]
  def updateVendorIcon(v: Vendor, i: Option[Image]): M[Unit]
}

object MVendor {
  def findAllVendors[M[+_]](q: VendorQuery = VendorQuery(), bounds: Option[QueryBounds])(implicit M: MVendor[M]) = M.findAllVendors(q, bounds)
  def findVendor[M[+_]](id: Vendor.Id)(implicit M: MVendor[M]) = M.findVendor(id)
  def findVendorsForUserId[M[+_]](id: User.Id)(implicit M: MVendor[M]) = M.findVendorsForUserId(id)
  def createVendor[M[+_]](f: Long => Vendor)(implicit M: MVendor[M]) = M.createVendor(f)
  def updateVendor[M[+_]](oldV: Vendor, newV: Vendor)(implicit M: MVendor[M]) = M.updateVendor(oldV, newV)
  def updateVendorLogo[M[+_]](v: Vendor, i: Option[Image])(implicit M: MVendor[M]) = M.updateVendorLogo(v, i)
  def updateVendorIcon[M[+_]](v: Vendor, i: Option[Image])(implicit M: MVendor[M]) = M.updateVendorIcon(v, i)
  /**
   * Reads the vendor id from anything with a PluginVendorIdentifier instance, then does an
   * ordinary findVendor; an unknown id yields None.
   */
  def findVendorFor[M[+_] : MVendor, P : PluginVendorIdentifier](p: P) = findVendor[M](Plugin.getVendorId(p))

  /**
   * Plain adapter onto VendorStore. createVendor hands the raw Long id to the factory, unlike the
   * tagged ids elsewhere.
   */
  implicit def KleisliIOMVendor[R](implicit R: VendorStore[R]): MVendor[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MVendor[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      def findAllVendors(q: VendorQuery, b: Option[QueryBounds]) = R.findAll(q, b)
      def findVendor(id: Vendor.Id) = R.find(id).mapK(_.run)
      def findVendorsForUserId(id: User.Id) = R.findVendorsForUserId(id).mapK(_.toStream)
      def createVendor(f: Long => Vendor) = R.create(f)
      def updateVendor(o: Vendor, n: Vendor) = R.update(o, n)
      def updateVendorLogo(v: Vendor, i: Option[Image]) = R.updateVendorLogo(v, i)
      def updateVendorIcon(v: Vendor, i: Option[Image]) = R.updateVendorIcon(v, i)
    }
}

/**
 * Users are found singly by id or username, or in bulk by id list.
 */
trait MUser[M[_]] {
  def createUser(f: User.Id => User): M[User]
  def findUser(id: User.Id): M[Option[User]]
  def findUserByUsername(username: String): M[Option[User]]
  def findUsersById(ids: List[User.Id]): M[Stream[User]]
  def updateUser(ou: User, nu: User): M[Unit]
}

object MUser {
  def createUser[M[+_]](f: User.Id => User)(implicit M: MUser[M]) = M.createUser(f)
  def findUser[M[+_]](id: User.Id)(implicit M: MUser[M]) = M.findUser(id)
  def findUserByUsername[M[+_]](username: String)(implicit M: MUser[M]) = M.findUserByUsername(username)
  def findUsersById[M[+_]](ids: List[User.Id])(implicit M: MUser[M]) = M.findUsersById(ids)
  def updateUser[M[+_]](ou: User, nu: User)(implicit M: MUser[M]) = M.updateUser(ou, nu)

  /**
   * The lookup yields None when no user with the ecosystem user's fixed id is stored.
   */
  def findEcosystemUser[M[+_] : MUser] = findUser[M](User.ECOSYSTEM_USER_ID)

  implicit def KleisliIOMUser[R](implicit R: UserStore[R]): MUser[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MUser[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      // The store's raw id is passed to the factory as is, which relies on User.Id accepting the
      // store's id value directly.
      def createUser(f: User.Id => User) = R.create(l => f(l))
      def findUser(id: User.Id) = R.find(id).mapK(_.run)
      def findUserByUsername(u: String) = R.findByUsername(u).mapK(_.run)
      // The store looks users up by raw long values, so each typed id is unwrapped with longValue
      // first.
      def findUsersById(ids: List[User.Id]) = R.findUsersById(ids.map(_.longValue)).mapK(_.toStream)
      def updateUser(ou: User, nu: User) = R.update(ou, nu)
    }
}

/**
 * Marketing labels are handled by key, with an image replaced separately from the other fields.
 */
trait MMarketingLabel[M[_]] {
  def createMarketingLabel(f: MarketingLabel.Id => MarketingLabel): M[MarketingLabel]
  def findAllMarketingLabels: M[Stream[MarketingLabel]]
  def findMarketingLabelByKey(key: String): M[Option[MarketingLabel]]
  def removeMarketingLabelByKey(key: String): M[Unit]
  def updateMarketingLabel(oml: MarketingLabel, nml: MarketingLabel): M[Unit]
  /**
   * Returns the label as updated with the new image, or None as the store reports it; Some(image)
   * sets the image and None passes an absent image to the store.
   */
  def updateMarketingLabelImage(ml: MarketingLabel, img: Option[Image]): M[Option[MarketingLabel]]
}

object MMarketingLabel {
  @inline def apply[M[+_]](implicit M: MMarketingLabel[M]): MMarketingLabel[M] = M
  def createMarketingLabel[M[+_]](f: (MarketingLabel.Id) => MarketingLabel)(implicit M: MMarketingLabel[M]) = M.createMarketingLabel(f)
  def findAllMarketingLabels[M[+_]](implicit M: MMarketingLabel[M]) = M.findAllMarketingLabels
  def findMarketingLabelByKey[M[+_]](key: String)(implicit M: MMarketingLabel[M]) = M.findMarketingLabelByKey(key)
  def removeMarketingLabelByKey[M[+_]](key: String)(implicit M: MMarketingLabel[M]) = M.removeMarketingLabelByKey(key)
  def updateMarketingLabel[M[+_]](oml: MarketingLabel, nml: MarketingLabel)(implicit M: MMarketingLabel[M]) = M.updateMarketingLabel(oml, nml)
  def updateMarketingLabelImage[M[+_]](ml: MarketingLabel, img: Option[Image])(implicit M: MMarketingLabel[M]) = M.updateMarketingLabelImage(ml, img)

  implicit def KleisliIOMMarketingLabel[R](implicit R: MarketingLabelStore[R]): MMarketingLabel[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MMarketingLabel[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      // As with createPlugin, the store expects a factory yielding a Kleisli. The raw id is tagged
      // into MarketingLabel.Id and the built label is wrapped in a Kleisli that ignores the
      // environment.
      def createMarketingLabel(f: MarketingLabel.Id => MarketingLabel) = R.create(id => Kleisli[IO, R, MarketingLabel](_ => f(Tag[Long, MarketingLabel](id)).point[IO]))
      def findAllMarketingLabels = R.findAll.mapK(_.toStream)
      def findMarketingLabelByKey(key: String) = R.findByKey(key).mapK(_.run)
      def removeMarketingLabelByKey(key: String) = R.removeByKey(key)
      def updateMarketingLabel(o: MarketingLabel, n: MarketingLabel) = R.update(o, n)
      def updateMarketingLabelImage(ml: MarketingLabel, img: Option[Image]) = R.updateImage(ml, img).mapK(_.run)
    }
}

/**
 * Two orderings of the same category set: the store's normal order and a randomized one.
 */
trait MCategory[M[_]] {
  def findAllCategories: M[Stream[Category]]
  def findAllCategoriesRandomized: M[Stream[Category]]
}

object MCategory {
  @inline def apply[M[+_]](implicit M: MCategory[M]): MCategory[M] = M
  def findAllCategories[M[+_]](implicit M: MCategory[M]) = M.findAllCategories
  def findAllCategoriesRandomized[M[+_]](implicit M: MCategory[M]) = M.findAllCategoriesRandomized

  implicit def KleisliIOMCategory[R](implicit R: CategoryStore[R]): MCategory[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MCategory[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      def findAllCategories = R.findAll.mapK(_.toStream)
      // The randomization comes from the store, so two runs may return categories in a different
      // order.
      def findAllCategoriesRandomized = R.findRandomizedAll.mapK(_.toStream)
    }
}

/**
 * reindexPlugins rebuilds the search index, while updateIndex and removePlugin change one plugin's
 * entry.
 */
trait MSearch[M[_]] {
  def findPlugins(params: SearchParams): M[SearchResult]
  def reindexPlugins: M[Unit]
  def updateIndex(plugin: Plugin): M[Unit]
  def removePlugin(plugin: Plugin): M[Unit]
}

object MSearch {
  @inline def apply[M[+_]](implicit M: MSearch[M]): MSearch[M] = M
  def findPlugins[M[+_]](params: SearchParams)(implicit M: MSearch[M]) = M.findPlugins(params)
  def reindexPlugins[M[+_]](implicit M: MSearch[M]) = M.reindexPlugins
  def updateIndex[M[+_]](plugin: Plugin)(implicit M: MSearch[M]) = M.updateIndex(plugin)
  def removePlugin[M[+_]](plugin: Plugin)(implicit M: MSearch[M]) = M.removePlugin(plugin)

  implicit def KleisliIOMSearch[R](implicit R: Search[R]): MSearch[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MSearch[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      def findPlugins(p: SearchParams) = R.findPlugins(p)
      // A val is enough because it holds only the description of a reindex; the work happens each
      // time the Kleisli is run.
      val reindexPlugins = R.reindex
      def updateIndex(p: Plugin) = R.update(p)
      def removePlugin(p: Plugin) = R.remove(p)
    }
}

/**
 * Returns popular searches, optionally narrowed by prefix, within QueryBounds.
 */
trait MSearchHistory[M[_]] {
  def findPopularSearches(prefix: Option[String] = None, bounds: QueryBounds = QueryBounds.default): M[Cursor[SearchStat]]
}

object MSearchHistory {
  @inline def apply[M[+_]](implicit M: MSearchHistory[M]): MSearchHistory[M] = M
  def findPopularSearches[M[+_]](prefix: Option[String] = None, bounds: QueryBounds = QueryBounds.default)(implicit M: MSearchHistory[M]) =
    M.findPopularSearches(prefix, bounds)

  implicit def KleisliIOMSearchHistory[R](implicit R: SearchHistoryStore[R]): MSearchHistory[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MSearchHistory[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      // Prefix and bounds pass through unchanged; None asks the store without a prefix filter.
      def findPopularSearches(p: Option[String], b: QueryBounds) = R.findPopular(p, b)
    }
}

/**
 * Looks up per-user, per-plugin notification settings and the watchers of a plugin key.
 */
trait MNotificationSetting[M[_]] {
  /**
   * The plugin key comes before the user id here, the opposite of the method name's wording; keep
   * that order when calling.
   */
  def findNotificationSettingByUserAndPluginKey(pk: String, uid: User.Id): M[Option[NotificationSetting]]
  def findWatchersCount(key: String): M[Int]
  def findPluginWatchers(key: String): M[Stream[NotificationSetting]]
}

object MNotificationSetting {
  @inline def apply[M[+_]](implicit M: MNotificationSetting[M]): MNotificationSetting[M] = M

  def findNotificationSettingByUserAndPluginKey[M[+_]](pk: String, uid: User.Id)(implicit M: MNotificationSetting[M]) =
    M.findNotificationSettingByUserAndPluginKey(pk, uid)
  def findPluginWatchers[M[+_]](key: String)(implicit M: MNotificationSetting[M]) =
    M.findPluginWatchers(key)
  /**
   * Takes the same plugin key as findPluginWatchers, but returns only a count instead of the full
   * stream.
   */
  def findWatchersCount[M[+_]](pk: String)(implicit M: MNotificationSetting[M]) =
    M.findWatchersCount(pk)

  implicit def KleisliIOMNotificationSetting[R](implicit R: NotificationSettingsStore[R]): MNotificationSetting[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MNotificationSetting[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      def findNotificationSettingByUserAndPluginKey(pk: String, uid: User.Id) =
        R.findByUserAndPluginKey(pk, uid).mapK(_.run)
      def findPluginWatchers(k: String) = R.findPluginWatchers(k).mapK(_.toStream)
      def findWatchersCount(pk: String) = R.findWatchersCount(pk)
    }
}

/**
 * Only the recipient address is required; name, subject and body are optional and passed on as
 * Options.
 */
trait MEmail[M[_]] {
  def sendEmail(to: String, name: Option[String], subject: Option[String], body: Option[String]): M[Unit]
}

object MEmail {
  @inline def apply[M[+_]](implicit M: MEmail[M]): MEmail[M] = M
  def sendEmail[M[+_]](to: String, name: Option[String], subject: Option[String], body: Option[String])(implicit M: MEmail[M]) =
    M.sendEmail(to, name, subject, body)

  implicit def KleisliIOMEmail[R](implicit R: EmailSender[R]): MEmail[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MEmail[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      def sendEmail(t: String, n: Option[String], s: Option[String], b: Option[String]) =
        // Routes every message through the sender's sendPacEmail, so the Options reach it
        // unchanged.
        R.sendPacEmail(t, n, s, b)
    }
}

/**
 * The search result is wrapped in ServiceResult, a validation, so failures of the outside service
 * come back as values rather than as a failed M.
 */
trait MAnswers[M[_]] {
  def findAnswersQuestions(p: QuestionSearchParams): M[ServiceResult[QuestionSearchResult]]
}

object MAnswers {
  @inline def apply[M[+_]](implicit M: MAnswers[M]): MAnswers[M] = M
  def findAnswersQuestions[M[+_]](p: QuestionSearchParams)(implicit M: MAnswers[M]) =
    M.findAnswersQuestions(p)

  implicit def KleisliIOMAnswers[R](implicit R: AtlassianAnswers[R]): MAnswers[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MAnswers[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      def findAnswersQuestions(p: QuestionSearchParams) =
        // The question search params go to the answers client unchanged.
        R.findQuestions(p)
    }
}

/**
 * Asks the spam check service whether a comment is spam; its answer or error comes back inside
 * ServiceResult.
 */
trait MAkismet[M[_]] {
  def checkComment(ip: String, agent: Option[String], referrer: Option[String], location: Option[AbsoluteURI],
    commenter: Commenter, content: String): M[ServiceResult[Boolean]]
}

object MAkismet {
  @inline def apply[M[+_]](implicit M: MAkismet[M]): MAkismet[M] = M
  def checkComment[M[+_]](ip: String, agent: Option[String], referrer: Option[String], location: Option[AbsoluteURI],
    commenter: Commenter, content: String)(implicit M: MAkismet[M]) = M.checkComment(ip, agent, referrer, location, commenter, content)

  implicit def KleisliIOMAkismet[R](implicit R: Akismet[R]): MAkismet[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MAkismet[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      // A missing agent or referrer is sent as an empty string, since the client takes plain
      // strings for those fields.
      def checkComment(ip: String, a: Option[String], r: Option[String], l: Option[AbsoluteURI],
        cm: Commenter, cn: String) = R.checkComment(ip, a.getOrElse(""), r.getOrElse(""), l, cm, cn)
    }
}

/**
 * Calls to the outside add-on and pricing service; every result carries a ServiceResult, so remote
 * errors are values.
 */
trait MHamlet[M[_]] {
  def createAddOn(addOn: HamsAddOn, user: User): M[ServiceResult[Unit]]
  def updateAddOn(addOn: HamsAddOn, user: User): M[ServiceResult[Unit]]
  def findHamsProductByKey(key: String): M[ServiceResult[Option[HamsProduct]]]
  def findHamsVendorById(id: Long): M[ServiceResult[Option[HamsVendor]]]
  def findPricingByKey(key: String, all: Boolean = false): M[ServiceResult[Option[HamsPricing]]]
  def createOrUpdatePaymentDetails(vendor: HamsVendor, user: User): M[ServiceResult[Unit]]
}

object MHamlet {
  def createAddOn[M[+_]](addOn: HamsAddOn, user: User)(implicit M: MHamlet[M]) = M.createAddOn(addOn, user)
  def updateAddOn[M[+_]](addOn: HamsAddOn, user: User)(implicit M: MHamlet[M]) = M.updateAddOn(addOn, user)
  def findPricingByKey[M[+_]](key: String, all: Boolean = false)(implicit M: MHamlet[M]) =
    M.findPricingByKey(key, all)
  def findHamsVendorById[M[+_]](id: Long)(implicit M: MHamlet[M]) = M.findHamsVendorById(id)
  def createOrUpdatePaymentDetails[M[+_]](v: HamsVendor, u: User)(implicit M: MHamlet[M]) = M.createOrUpdatePaymentDetails(v, u)
  def findHamsProductByKey[M[+_]](key: String)(implicit M: MHamlet[M]) = M.findHamsProductByKey(key)

  /**
   * Uses the existence of pricing for the add-on's key to choose the call. Pricing found leads to
   * updateAddOn, none found leads to createAddOn, and a failed lookup returns that failure without
   * contacting the service again.
   */
  def createOrUpdateAddOn[M[+_] : Monad : MHamlet](newAddOn: HamsAddOn, user: User): M[ServiceResult[Unit]] = {
    for {
      // Since this goes through findPricingByKey, the lookup may be answered by the cache
      // described below.
      p <- findPricingByKey[M](newAddOn.key)
      r <- p.fold(
        e => e.fail[Unit].point[M],
        _.cata(_ => updateAddOn[M](newAddOn, user), createAddOn[M](newAddOn, user)))
    } yield r
  }

  /**
   * Turns a missing pricing into a ServiceGeneralError failure, so callers get either the pricing
   * or an error. A lookup that already failed passes through unchanged because flatMap keeps the
   * first failure.
   */
  def requirePricingByKey[M[+_] : Monad : MHamlet](key: String, all: Boolean = false): M[ServiceResult[HamsPricing]] = {
    findPricingByKey[M](key, all) map { v =>
      v flatMap { _.map(_.success).getOrElse(
        ServiceGeneralError("Required pricing was not found").fail)
      }
    }
  }

  /**
   * Combines the live client RH with the cache RC. Writes go to the live service and then refresh
   * the cache; reads try the cache, which may fall back to the live fetch.
   */
  implicit def KleisliIOMHamlet[R](implicit RH: Hamlet[R], RC: HamletCache[R]): MHamlet[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MHamlet[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      def createAddOn(a: HamsAddOn, u: User) =
        // The cache is refreshed after the remote call whether that call succeeded or failed, and
        // the remote result r is what the caller gets.
        RH.createAddOn(a, u).flatMap(r => RC.updateAddOn(a).map(_ => r))
      def updateAddOn(a: HamsAddOn, u: User) =
        RH.updateAddOn(a, u).flatMap(r => RC.updateAddOn(a).map(_ => r))
      def findHamsVendorById(id: Long) = RH.findVendorById(id)
      def createOrUpdatePaymentDetails(v: HamsVendor, u: User) = RH.createOrUpdatePaymentDetails(v, u)
      def findPricingByKey(k: String, a: Boolean) =
        find[HamsPricing](RC.findPricingByKey(k, a, _), RH.findPricingByKey(k, a))
      def findHamsProductByKey(k: String) =
        find[HamsProduct](RC.findProductByKey(k, _), RH.findProductByKey(k))

      // lookup is the cache read, given an IO that fetches live on demand. fetch is the live call,
      // whose failure must survive even when the cache reports nothing.
      private def find[A](lookup: IO[ServiceResult[Option[A]]] => Kleisli[IO, R, Option[A]],
          fetch: Kleisli[IO, R, ServiceResult[Option[A]]]): Kleisli[IO, R, ServiceResult[Option[A]]] =
        // The outcome is whatever the cache finds, or else the live result if the live fetch ran,
        // or else success with None.
        Kleisli[IO, R, ServiceResult[Option[A]]] { c =>
          // the cache runs the live fetch only when needed; sr keeps that result
          var sr: Option[ServiceResult[Option[A]]] = none
          // Wraps the live fetch so that, if the cache runs it, its full ServiceResult is saved to
          // sr before being handed back to the cache.
          val first = fetch.run(c) >>= { r => IO { sr = some(r); r } }
          lookup(first).run(c) map { found =>
            (found, sr) match {
              // A cached value wins even if the live fetch also ran, and is returned as success.
              case (Some(v), _) => some(v).success
              // The cache found nothing after fetching live, so the live result is returned as is.
              // On a cache miss where the fetch failed with error e, the caller gets failure e
              // rather than an empty success.
              case (_, Some(r)) => r
              // The cache found nothing and never ran the fetch, so the key counts as absent.
              case _ => none.success
            }
          }
        }
    }
}

/**
 * Holds add-on changes in a store as PendingHamsAddOn records that can later be found by key and
 * replaced.
 */
trait MHamsAddOnQueue[M[_]] {
  def enqueueHamsAddOn(addOn: HamsAddOn, user: User): M[Unit]
  def findEnqueuedAddOnByKey(key: String): M[Option[PendingHamsAddOn]]
  def updateEnqueuedAddOn(oldAddOn: PendingHamsAddOn, newAddOn: PendingHamsAddOn): M[Unit]
}

object MHamsAddOnQueue {
  def enqueueHamsAddOn[M[+_]](addOn: HamsAddOn, user: User)(implicit M: MHamsAddOnQueue[M]) =
    M.enqueueHamsAddOn(addOn, user)
  def findEnqueuedAddOnByKey[M[+_]](key: String)(implicit M: MHamsAddOnQueue[M]) =
    M.findEnqueuedAddOnByKey(key)
  def updateEnqueuedAddOn[M[+_]](oldAddOn: PendingHamsAddOn, newAddOn: PendingHamsAddOn)(implicit M: MHamsAddOnQueue[M]) =
    M.updateEnqueuedAddOn(oldAddOn, newAddOn)

  /**
   * Enqueueing returns Unit, so callers who need the pending record must look it up again by key.
   */
  implicit def KleisliIOMHamsAddOnQueue[R](implicit R: PendingHamsAddOnStore[R]): MHamsAddOnQueue[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MHamsAddOnQueue[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      def enqueueHamsAddOn(a: HamsAddOn, u: User) =
        // The store supplies the id, and the record is stamped with the current time when the
        // factory runs. The created record is dropped so that the result matches M[Unit].
        R.create(id => PendingHamsAddOn(id, a, u, new Date)).map(_ => ())
      def findEnqueuedAddOnByKey(k: String) = R.findByKey(k).mapK(_.run)
      def updateEnqueuedAddOn(o: PendingHamsAddOn, n: PendingHamsAddOn) =
        R.update(o, n)
    }
}

/**
 * Opens an approval issue for a plugin version on behalf of the submitter; the issue result is
 * optional inside ServiceResult.
 */
trait MApprovals[M[_]] {
  def createApprovalIssue(submitter: Account, p: Plugin, pv: PluginVersion, links: Links): M[ServiceResult[Option[IssueCreatedResult]]]
}

object MApprovals {
  def createApprovalIssue[M[+_]](submitter: Account, p: Plugin, pv: PluginVersion, links: Links)(implicit M: MApprovals[M]) = M.createApprovalIssue(submitter, p, pv, links)

  implicit def KleisliIOMApprovals[R](implicit R: ApprovalsJira[R]): MApprovals[({type λ[α] = Kleisli[IO, R, α]})#λ] =
    new MApprovals[({type λ[α] = Kleisli[IO, R, α]})#λ] {
      // The client takes the plugin and version as one tuple, so they are paired here while the
      // submitter and links pass through.
      def createApprovalIssue(s: Account, p: Plugin, pv: PluginVersion, ls: Links) = R.createApprovalIssue(s, (p, pv), ls)
    }
}
