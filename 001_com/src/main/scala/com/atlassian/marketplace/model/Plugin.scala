/*
 * Defines the plugin record and the companion operations on it. Pure methods on the case class
 * move a version between the live `versions` list, the draft, submitted and rejected Marketplace
 * lists, and `deletedVersions`. The effectful operations persist the changed plugin first, then
 * refresh the search index, and then update download tallies or delete artifacts. Each
 * Kleisli-over-IO operation delegates to a generic `M` variant through a type lambda, so that
 * logic lives in one place. The authorization helpers filter plugins and versions by what the
 * given account may view, and return streams or options of the survivors.
 */
package com.atlassian.marketplace.model

import java.util.Date

import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.external.hamlet.HamsAddOn
import com.atlassian.marketplace.files.FileStore
import com.atlassian.marketplace.model.stats.DownloadTallyStore
import com.atlassian.marketplace.search.Search
import com.atlassian.marketplace.{Cursor, Entity, MApplicationPlugins, MDownloadTally, MFile, MPlugin, MSearch, MVendor}
import com.atlassian.marketplace.{StreamIO, collectK, liftKLIO, liftKOIO, pointK}
import scala.collection.mutable.LinkedHashSet
import scalaz._
import Scalaz._
import scalaz.effect.IO

object Plugin extends PluginLenses
{
  implicit val PluginEqual: Equal[Plugin] = Equal.equalA
  implicit val PluginNamed: Named[Plugin] = Named.namedBy(_.name)
  implicit val PluginEntity = Entity.entityId { (p: Plugin) ⇒ Tag[Long, Plugin](p._id) }

  /**
   * These accessors dispatch through the identifier typeclasses, so the same call works on a full
   * Plugin or on any other `P` with an instance in scope.
   */
  def getId[P](p: P)(implicit id: PluginIdentifier[P]): Id.PluginId = id.getId(p)
  def getKey[P](p: P)(implicit id: PluginIdentifier[P]): String = id.getKey(p)
  def getVendorId[P](p: P)(implicit id: PluginVendorIdentifier[P]): Vendor.Id = id.getVendorId(p)
  def getApproval[P](p: P)(implicit id: PluginVersionsIdentifier[P]): PluginApproval = id.getApproval(p)
  def getLatestPublished[P](p: P)(implicit id: PluginVersionsIdentifier[P]): Option[PluginVersion] = id.getLatestPublished(p)
  def getVersions[P](p: P)(implicit id: PluginVersionsIdentifier[P]): List[PluginVersion] = id.getVersions(p)

  /**
   * Sorting with `gt` puts the highest published live version first; the result is None when no
   * live version has published status.
   */
  private def findLatestPublishedVersion(p: Plugin): Option[PluginVersion] =
    p.publishedVersions.sortWith(_ gt _).headOption

  /**
   * Keeps the cached `latestPublished` field consistent with `versions`; the create and update
   * paths call it before storing.
   */
  def updateLatestPublishedVersion(p: Plugin): Plugin =
    p.copy(latestPublished = findLatestPublishedVersion(p))

  /**
   * The store supplies the new id to `f`. The plugin `f` builds is normalised before the store
   * receives it, and the plugin the store returns is then indexed and passed through.
   */
  def createAndIndex[C: PluginStore: Search: ApplicationPluginsStore](f: Id.PluginId ⇒ Kleisli[IO, C, Plugin]): Kleisli[IO, C, Plugin] =
    PluginStore[C].create(f map { _.map(updateLatestPublishedVersion) }) flatMap { p ⇒
      Search[C].update(p) map { _ ⇒ p }
    }

  def createAndIndexM[M[+_]: Monad: MPlugin: MSearch: MApplicationPlugins](f: Id.PluginId ⇒ Plugin): M[Plugin] =
    MPlugin.createPlugin[M](f map updateLatestPublishedVersion) flatMap { p ⇒
      MSearch.updateIndex[M](p) map { _ ⇒ p }
    }

  def deleteAndUnindex[C: PluginStore: FileStore: Search: DownloadTallyStore: ReviewStore: ApplicationPluginsStore](p: Plugin): Kleisli[IO, C, Unit] =
    // The type lambda fixes `C`, so `Kleisli[IO, C, _]` fits the single-hole `M[+_]` that the
    // generic variant expects.
    deleteAndUnindexM[({type λ[+α] = Kleisli[IO, C, α]})#λ](p)

  /**
   * The steps run in sequence: remove the record, remove it from search, then delete each live
   * version's artifact in list order.
   */
  def deleteAndUnindexM[M[+_]: Monad: MPlugin: MFile: MSearch: MDownloadTally](p: Plugin): M[Unit] =
    MPlugin.deletePlugin[M](p) >>
      MSearch.removePlugin[M](p) >>
      (p.versions.map(v ⇒ PluginArtifact.deleteIfM[M](v.artifact))).sequenceU >>
    ().point[M]

  def authorizedVersions[C: VendorStore](p: Plugin, oa: Option[Account]): Kleisli[({type λ[+α] = StreamT[IO, α]})#λ, C, PluginVersion] =
    authorizedVersionsM[({type λ[+α] = Kleisli[IO, C, α]})#λ](p, oa).
      mapK[({type λ[+α] = StreamT[IO, α]})#λ, PluginVersion](StreamT.fromStream(_))

  /**
   * Live versions are checked in ascending order, and each permission check runs in `M`. The
   * result keeps only the permitted versions, still ascending.
   */
  def authorizedVersionsM[M[+_]: Monad: MVendor](p: Plugin, oa: Option[Account]): M[Stream[PluginVersion]] =
  {
    def vs: StreamT[M, PluginVersion] =
      StreamT.fromStream(p.versions.sortWith(_ lt _).toStream.point[M]) flatMap { v ⇒
        User.canViewPluginVersionM[M](oa, p, v).liftM[StreamT] filter { perm ⇒ perm } map { _ ⇒ v }
      }

    vs.toStream
  }

  /**
   * Keeps a version only if the account may view it and it is compatible with application `app` at
   * build `bn`.
   */
  def authorizedCompatibleVersions[C: VendorStore](p: Plugin, oa: Option[Account], app: Long, bn: Long, beta: Boolean): Kleisli[({type λ[+α] = StreamT[IO, α]})#λ, C, PluginVersion] =
    for {
      v ← liftKLIO(p.versions.sortWith(_ lt _).toStream)
      canViewVersion ← User.canViewPluginVersion[C](oa, p, v).liftMK[StreamT]
      vv ← (if (canViewVersion && v.compatible(app, some(bn))) pointK[StreamIO, C, PluginVersion](v)
            else liftKLIO(Stream.empty[PluginVersion]))
    } yield vv

  /**
   * When both `app` and `b` are given, the plugin comes back with only its visible compatible
   * versions, paired with the last of them, which is the highest because the stream is ascending.
   * If none qualify, the OptionT is empty. If either argument is missing, it falls back to the
   * latest authorized version with the plugin unchanged.
   */
  def pluginWithCompatibleVersions[C: ApplicationStore: VendorStore](p: Plugin, oa: Option[Account],
                                                                    app: Option[Long], b: Option[Long]):
    Kleisli[({type λ[+α] = OptionT[IO, α]})#λ, C, (Plugin, PluginVersion)] =
  (app <|*|> b).cata(ab ⇒ for {
    vs ← collectK(authorizedCompatibleVersions(p, oa, ab._1, ab._2, false)).liftMK[OptionT]
    vl = vs.toList
    v ← liftKOIO(vl.lastOption)
  } yield (p.copy(versions = vl), v),
    latestAuthorized(p, oa).map((p, _)))

  /**
   * When the plugin is not viewable, the source stream is empty, so the plugin disappears from the
   * output rather than appearing with no versions.
   */
  private def getPluginWithAuthorizedVersions[C: VendorStore](p: Plugin, canViewPlugin: Boolean, oa: Option[Account]): Kleisli[({type λ[+α] = StreamT[IO, α]})#λ, C, Plugin] =
    for {
      visible ← (if (canViewPlugin) pointK[StreamIO, C, Plugin](p) else liftKLIO(Stream.empty[Plugin]))
      vs ← collectK(Plugin.authorizedVersions(visible, oa)).liftMK[StreamT]
    } yield p.copy(versions = vs.toList)

  /**
   * Each plugin is checked for visibility and then trimmed to its authorized versions. Hidden
   * plugins are dropped, and input order is kept.
   */
  private def filterAuthorizedVersions[C: VendorStore](ps: Stream[Plugin], oa: Option[Account]): Kleisli[({type λ[+α] = StreamT[IO, α]})#λ, C, Plugin] =
    for {
      p ← liftKLIO(ps)
      canView ← User.canViewPlugin(oa, p).liftMK[StreamT]
      p ← getPluginWithAuthorizedVersions(p, canView, oa)
    } yield p

  def latestAuthorized[C: VendorStore](p: Plugin, oa: Option[Account]): Kleisli[({type λ[+α] = OptionT[IO, α]})#λ, C, PluginVersion] =
    latestAuthorizedM[({type λ[+α] = Kleisli[IO, C, α]})#λ](p, oa).
      mapK[({type λ[+α] = OptionT[IO, α]})#λ, PluginVersion](OptionT(_))

  /**
   * `p.latest` is tried first, and it may be a draft, submitted or rejected version. Only if the
   * account can't view it does the result depend on `latestPublished`.
   */
  def latestAuthorizedM[M[+_]: Monad: MVendor](p: Plugin, oa: Option[Account]): M[Option[PluginVersion]] =
  {
    def check(v: PluginVersion): M[Option[PluginVersion]] =
      User.canViewPluginVersionM[M](oa, p, v) ifM (some(v).point[M], none[PluginVersion].point[M])

    // falls back to the latest published version when the latest one can't be seen
    def checkLatestPublished: M[Option[PluginVersion]] =
      // Mapping over the Option gives `Option[M[Option]]`. `sequence` flips that to
      // `M[Option[Option]]`, and `join` flattens it, so a missing or hidden published version both
      // yield None.
      p.latestPublished.map(check).sequence map { _.join }

    User.canViewPluginVersionM[M](oa, p, p.latest) ifM
      (some(p.latest).point[M],
        checkLatestPublished)
  }

  /**
   * Each element is zipped with its latest published version, and elements without one are
   * dropped. For example, a plugin whose `latestPublished` is None contributes nothing.
   */
  def latestPublishedVersions[F[_]: MonadPlus, P: PluginVersionsIdentifier](ps: F[P]): F[(P, PluginVersion)] =
    ps.map(p ⇒ p.some <|*|> getLatestPublished(p)).filter(_.isDefined).map(_.get)

  /**
   * `p.latest` is taken from the trimmed copy. Its marketplace lists are untouched, so the chosen
   * version can still come from them.
   */
  def authorizedLatestVersions[C: VendorStore](ps: Stream[Plugin], oa: Option[Account]): Kleisli[({type λ[+α] = StreamT[IO, α]})#λ, C, (Plugin, PluginVersion)] =
    filterAuthorizedVersions(ps, oa).map(p ⇒ (p, p.latest))

  def authorizedLatestPublished[C: VendorStore, P: PluginVendorIdentifier: PluginVersionsIdentifier](ps: Stream[P], oa: Option[Account]): Kleisli[({type λ[+α] = StreamT[IO, α]})#λ, C, (P, PluginVersion)] =
    authorizedLatestPublishedM[({type λ[+α] = Kleisli[IO, C, α]})#λ, P](ps, oa).
      mapK[({type λ[+α] = StreamT[IO, α]})#λ, (P, PluginVersion)](StreamT.fromStream(_))

  /**
   * Each pair becomes a stream of zero or one elements, depending on one permission check. The
   * checks run in input order and their streams are joined.
   */
  def authorizedLatestPublishedM[M[+_]: Monad: MVendor, P: PluginVendorIdentifier: PluginVersionsIdentifier](ps: Stream[P], oa: Option[Account]): M[Stream[(P, PluginVersion)]] =
  {
    def filter(pv: (P, PluginVersion)): M[Stream[(P, PluginVersion)]] =
      User.canViewPluginVersionPM[M, P](oa, pv._1, pv._2).map { p ⇒ if (p) Stream(pv) else Stream.empty[(P, PluginVersion)] }

    latestPublishedVersions(ps).map(filter).sequence map { _.join }
  }

  /**
   * A pair survives only if the account can view both the plugin and the given version. The
   * plugin's versions are trimmed, but the paired version is yielded as given.
   */
  def authorizedPluginsAndVersions[C: VendorStore](pvs: Stream[(Plugin, PluginVersion)], oa: Option[Account]): Kleisli[({type λ[+α] = StreamT[IO, α]})#λ, C, (Plugin, PluginVersion)] =
    for {
      pv ← liftKLIO(pvs)
      (p, v) = pv
      canViewPlugin ← User.canViewPlugin(oa, p).liftMK[StreamT]
      canViewVersion ← User.canViewPluginVersion(oa, p, v).liftMK[StreamT]
      p ← getPluginWithAuthorizedVersions(p, canViewPlugin && canViewVersion, oa)
    } yield (p, v)

  /**
   * Any existing entry with the same build number is replaced, and the list is then sorted
   * ascending. Example: builds [10, 20] plus a new 20 give [10, new 20]; adding 15 gives [10, 15,
   * 20].
   */
  def addVersionToList(versionList: List[PluginVersion], v: PluginVersion): List[PluginVersion] =
    (v :: (versionList filter { _.buildNumber /== v.buildNumber })).sortWith(_ lt _)

  def updateAndIndex[C: PluginStore: Search: DownloadTallyStore](op: Plugin, np: Plugin): Kleisli[IO, C, Unit] =
    updateAndIndexM[({type λ[+α] = Kleisli[IO, C, α]})#λ](op, np)

  /**
   * `latestPublished` is recomputed once, and that same value goes to the store update, the index
   * and the tallies. `op` is passed only as the prior state for the store.
   */
  def updateAndIndexM[M[+_]: Monad: MPlugin: MSearch: MDownloadTally](op: Plugin, np: Plugin): M[Unit] =
  {
    val up = updateLatestPublishedVersion(np)
    MPlugin.updatePlugin[M](op, up) >> MSearch.updateIndex[M](up) >> MDownloadTally.updatePlugin[M](up)
  }

  /**
   * True when any live version has the Marketplace type. Draft and submitted lists are not
   * consulted here.
   */
  def hasMarketplaceEnabledVersion[P](p: P)(implicit id: PluginVersionsIdentifier[P]): Boolean =
    getVersions(p).exists(_.marketplaceType === Marketplace)

  def hasSubmittedMarketplaceVersion(p: Plugin): Boolean =
    !p.marketplaceVersions.submitted.isEmpty || hasMarketplaceEnabledVersion(p)

  /**
   * Merges submitted versions with live Marketplace-type versions and picks the highest by `gt`.
   */
  def latestSubmittedMarketplaceVersion(p: Plugin): Option[PluginVersion] =
    (p.marketplaceVersions.submitted ++ (getVersions(p) filter { _.marketplaceType === Marketplace })).
      sortWith(_ gt _).headOption

  def hasNonDeletedMarketplaceEnabledVersion(p: Plugin): Boolean =
    p.allNonDeletedVersions.exists(_.marketplaceType === Marketplace)

  def addOrReplaceVersionAndIndex[C: PluginStore: ApplicationPluginsStore: Search: DownloadTallyStore]
    (p: Plugin, v: PluginVersion, m: Modification): Kleisli[IO, C, Plugin] =
    addOrReplaceVersionAndIndexM[({type λ[+α] = Kleisli[IO, C, α]})#λ](p, v, m)

  /**
   * A Marketplace-type version goes to the draft list while the plugin has no live Marketplace
   * version; anything else goes into the live list. Example: the first Marketplace version becomes
   * a draft; once a live one exists, later ones go straight to `versions`.
   */
  def addOrReplaceVersionAndIndexM[M[+_]: Monad: MPlugin: MApplicationPlugins: MSearch: MDownloadTally]
    (p: Plugin, v: PluginVersion, m: Modification): M[Plugin] =
  {
    val np =
      if (!(v.marketplaceType /== Marketplace) && !hasMarketplaceEnabledVersion(p))
        p.addOrReplaceDraftMarketplaceVersion(v, m)
      else
        p.addOrReplaceVersion(v, m)
    // `>|` discards the update result and returns the locally built `np`.
    updateAndIndexM[M](p, np) >| np
  }

  def submitMarketplaceVersionAndIndex[C: PluginStore: ApplicationPluginsStore: Search: DownloadTallyStore]
    (p: Plugin, v: PluginVersion, m: Modification): Kleisli[IO, C, Plugin] =
    submitMarketplaceVersionAndIndexM[({type λ[+α] = Kleisli[IO, C, α]})#λ](p, v, m)

  def submitMarketplaceVersionAndIndexM[M[+_]: Monad: MPlugin: MApplicationPlugins: MSearch: MDownloadTally]
    (p: Plugin, v: PluginVersion, m: Modification): M[Plugin] =
  {
    // Moves `v` out of the live, draft and rejected lists into the submitted list, then persists
    // and indexes the result.
    val np = p.submitMarketplaceVersion(v, m)
    updateAndIndexM[M](p, np) >| np
  }

  def deleteVersionAndIndex[C: PluginStore: ApplicationPluginsStore: FileStore: Search: DownloadTallyStore]
    (p: Plugin, v: PluginVersion): Kleisli[IO, C, Option[Plugin]] =
    deleteVersionAndIndexM[({type λ[+α] = Kleisli[IO, C, α]})#λ](p, v)

  /**
   * Only live versions are counted. With exactly one left, nothing is changed and None is
   * returned. Otherwise the artifact is deleted after the plugin update and index have run.
   */
  def deleteVersionAndIndexM[M[+_]: Monad: MPlugin: MFile: MSearch: MDownloadTally]
    (p: Plugin, v: PluginVersion): M[Option[Plugin]] =
    if (p.versions.size === 1)
      none[Plugin].point[M] // can't delete the last remaining version
    else {
      val np = p.deleteVersion(v)
      updateAndIndexM[M](p, np) >> PluginArtifact.deleteIfM[M](v.artifact) >> some(np).point[M]
    }

  /**
   * The store deletes the review directly, and the index is refreshed from a copy without the
   * matching review id. No `updatePlugin` call is made.
   */
  def deleteReviewAndIndex[C: PluginStore: ApplicationPluginsStore: Search](p: Plugin, r: Review): Kleisli[IO, C, Unit] =
    PluginStore[C].deleteReview(p, r) flatMap { _ ⇒ Search[C].update(p.copy(reviews = p.reviews filter { _._id /== r._id })) }

  /**
   * Matching is by build number only, so a different version object with the same build counts as
   * submitted.
   */
  def isMarketplaceVersionSubmitted(p: Plugin, v: PluginVersion): Boolean =
    p.marketplaceVersions.submitted.exists(_.buildNumber === v.buildNumber)

  def vendor[C: VendorStore, P: PluginVendorIdentifier](p: P): Kleisli[({type λ[+α] = OptionT[IO, α]})#λ, C, Vendor] =
    VendorStore[C].find(getVendorId(p))

  /**
   * When the plugin has no live versions, the compatibilities of its draft, submitted and rejected
   * versions are used instead. Application ids are deduplicated before the lookup.
   */
  def compatibleApplications[C: ApplicationStore](p: Plugin): Kleisli[({type λ[+α] = StreamT[IO, α]})#λ, C, Application] =
  {
    val apps = (if (p.versions.isEmpty) p.allNonDeletedVersions else p.versions).
                  flatMap(_.compatibilities.map(_.application)).distinct
    ApplicationStore[C].findByIds(apps)
  }

  def updateMicroCompatibility[C: PluginStore: Search](p: Plugin, app: Application, appVersion: ApplicationVersion): Kleisli[IO, C, Unit] =
    updateMicroCompatibilityM[({type λ[+α] = Kleisli[IO, C, α]})#λ](p, app, appVersion)

  /**
   * Only a compatibility for this application whose max equals the previous micro version's build
   * moves up to `to`. Example: previous build 500 and `to` 510 change max 500 to 510 but leave max
   * 490 alone. Without a previous micro version, nothing is done.
   */
  def updateMicroCompatibilityM[M[+_]: Monad: MPlugin: MSearch](p: Plugin, app: Application, to: ApplicationVersion): M[Unit] =
  {
    def updateCompatibility(version: PluginVersion, from: ApplicationVersion) =
      version.compatibilities map { c ⇒
        if (c.application === app._id && c.max === from.buildNumber)
          c.copy(max = to.buildNumber)
        else
          c
      }

    def updateVersion(v: PluginVersion, from: ApplicationVersion): PluginVersion = {
      val compat = updateCompatibility(v, from)
      v.copy(compatibilities = compat)
    }

    def updatedPlugin(from: ApplicationVersion): Plugin =
      p.copy(versions = p.versions map { updateVersion(_, from) })

    app.previousMicroVersion(to) map { from ⇒
      val np = updatedPlugin(from)
      MPlugin.updatePlugin[M](p, np) >> MSearch.updateIndex[M](np)
    } getOrElse ().point[M]
  }

  def recommendedAddons[C: PluginStore](p: Plugin, q: PluginQuery = PluginQuery()): Kleisli[IO, C, List[PluginSummary]] =
  {
    val numResults = 4
    // With categories a, b, c, the groups are [abc, ab, ac, bc, a, b, c]. With fewer categories,
    // the larger combinations are simply empty.
    val upToThreeCategories = p.categories.take(3)
    // We will search first for add-ons that share all of our categories, then any that share at least two, etc.
    val categoryGroups: List[List[String]] =
      ((List(3, 2, 1)).foldLeft(Nil: List[List[String]]) { (r, c) ⇒ r ++ upToThreeCategories.combinations(c).toList })

    // If the add-ons we've found so far (which we're accumulating in "results") is less than numResults, search for
    // more using the given category list.
    val noResults = pointK[IO, C, Cursor[PluginSummary]](new Cursor(Stream.Empty, 0))
    // Each fold step runs the previous Kleisli and queries only while fewer than four summaries
    // are held. It requests five, so dropping this plugin's own summary can still leave four. The
    // set also drops summaries that several groups find.
    categoryGroups.foldLeft(pointK[IO, C, LinkedHashSet[PluginSummary]](LinkedHashSet[PluginSummary]())) { (results, current) ⇒
      for {
        resultsList ← results
        // The caller's query keeps its other settings, but kind, approval status and categories
        // are always overridden.
        query = q.copy(kind = Popular, approvalStatus = some(PluginApproved), categories = current.toSet)
        newSummaries ← (if (resultsList.size < numResults)
          PluginStore[C].findSomeSummary(query, QueryBounds(0, numResults + 1))
        else
          noResults
        )
      } yield resultsList ++ (newSummaries.xs.filter { s ⇒ s.pluginKey != p.pluginKey })
    }.map {
      // LinkedHashSet maintains insertion order. Since we added the "better" matches to the set first, they will get
      // preference in case we have more than numResults results.
      _.take(numResults).toList
    }
  }

  type Id = Id.PluginId
  type BuildNumber = BuildNumber.BuildNumber

  /**
   * A single implicit object gives Plugin all four typeclasses, so the generic methods above
   * accept a Plugin directly.
   */
  implicit object PluginPluginIdentifiers extends PluginIdentifier[Plugin] with PluginVendorIdentifier[Plugin] with
    PluginVersionsIdentifier[Plugin] with ToPluginSummary[Plugin]
  {
    def getId(plugin: Plugin) = plugin._id
    def getKey(p: Plugin) = p.pluginKey
    def getVendorId(p: Plugin) = p.vendorId
    def getApproval(p: Plugin) = p.approval
    def getLatestPublished(p: Plugin) = p.latestPublished
    def getVersions(p: Plugin) = p.versions
    def toPluginSummary(p: Plugin) = p.toPluginSummary
  }

  object Id {
    /**
     * A plain alias of Long, so any Long is accepted where a plugin id is expected.
     */
    type PluginId = Long
    implicit val PluginIdShow: Show[PluginId] = Show.showFromToString[PluginId]
    implicit val PluginEqual: Equal[PluginId] = Equal.equalA
    implicit val PluginOrder: Order[PluginId] = Order.orderBy((id: PluginId) ⇒ id: Long)(longInstance)
    def apply(id: Long): PluginId = id
  }

  object BuildNumber {
    /**
     * A boxed `java.lang.Long`; ordering unboxes it to a Scala Long before comparing.
     */
    type BuildNumber = java.lang.Long
    implicit val PluginBuildNumberShow: Show[BuildNumber] = Show.showFromToString[BuildNumber]
    implicit val PluginBuildNumberEqual: Equal[BuildNumber] = Equal.equalA
    implicit val PluginBuildNumberOrder: Order[BuildNumber] = Order.orderBy((n: BuildNumber) ⇒ n: Long)(longInstance)
    def apply(n: Long): BuildNumber = n
  }
}

import Plugin._

/**
 * @param marketplaceVersions draft, submitted and rejected Marketplace versions, kept apart from versions
 */
case class Plugin(_id: Plugin.Id.PluginId,
  creationDate: Date = new Date,
  name: String,
  pluginKey: String,
  icons: Icons = Icons(),
  vendorId: Vendor.Id,
  links: PluginLinks = PluginLinks(),
  versions: List[PluginVersion] = Nil,
  deletedVersions: List[PluginVersion] = Nil,
  marketplaceVersions: MarketplaceVersions = MarketplaceVersions(),
  latestPublished: Option[PluginVersion] = None,
  description: Option[String] = None,
  summary: Option[String] = None,
  googleAnalyticsId: Option[String] = None,
  reviews: List[Review] = Nil,
  lastModified: Option[Modification] = None,
  categories: List[String] = Nil,
  marketingLabels: List[String] = Nil,
  banner: Option[PluginBanner] = None,
  approval: PluginApproval,
  draftHamsAddOn: Option[HamsAddOn] = None)
{
  /**
   * This requires at least one non-deleted version in any list; with none, `headOption.get`
   * throws.
   */
  lazy val latest: PluginVersion = allNonDeletedVersions.sortWith(_ gt _).headOption.get

  /**
   * The concatenation order is live, draft, submitted, then rejected. Lookups over this list
   * therefore prefer live versions when build numbers repeat.
   */
  lazy val allNonDeletedVersions: List[PluginVersion] = versions ::: marketplaceVersions.draft :::
    marketplaceVersions.submitted ::: (marketplaceVersions.rejected map { _.pluginVersion })

  /**
   * Only live versions with published status are included; Marketplace lists never contribute.
   */
  lazy val publishedVersions: List[PluginVersion] = versions filter
    (_.status === PluginVersionPublished)

  /**
   * Reviews flagged by the spam check are excluded before averaging.
   */
  lazy val averageStars: Float =
    Stars.average(reviews filter { !_.flaggedByAkismet } map { _.stars })

  // vendor 85 is Atlassian itself
  val isAtlassian = vendorId == Vendor.ATLASSIAN_ID

  /**
   * Matches on the version string and returns the first live match.
   */
  def findVersion(s: String): Option[PluginVersion] = versions find { _.version === s }

  def version(n: Long): Option[PluginVersion] = versions find { _.buildNumber === n }

  def rejectedVersion(n: Long): Option[Rejection] =
    marketplaceVersions.rejected find { _.pluginVersion.buildNumber === n }

  /**
   * Unlike `version`, this also searches the draft, submitted and rejected lists.
   */
  def versionFromAllCollections(n: Long): Option[PluginVersion] = allNonDeletedVersions find { _.buildNumber === n }

  /**
   * `v` is removed from all three Marketplace lists by full equality, but in the live list it
   * replaces any entry with the same build number.
   */
  def addOrReplaceVersion(v: PluginVersion, m: Modification): Plugin =
  {
    def mp1 = marketplaceVersions.rejected filter { _.pluginVersion /== v }
    def mp2 = marketplaceVersions.draft filter { _ /== v }
    def mp3 = marketplaceVersions.submitted filter { _ /== v }
    copy(lastModified = Some(m),
      marketplaceVersions = MarketplaceVersions(draft = mp2, submitted = mp3, rejected = mp1),
      versions = addVersionToList(versions, v)
    )
  }

  /**
   * This is the mirror of `addOrReplaceVersion`. `v` leaves the live, submitted and rejected lists
   * and is added to the drafts by build number.
   */
  def addOrReplaceDraftMarketplaceVersion(v: PluginVersion, m: Modification): Plugin =
  {
    def p1 = versions filter { _ /== v }
    def mp1 = marketplaceVersions.rejected filter { _.pluginVersion /== v }
    def mp2 = addVersionToList(marketplaceVersions.draft, v)
    def mp3 = marketplaceVersions.submitted filter { _ /== v }
    copy(versions = p1,
         lastModified = Some(m),
         marketplaceVersions = MarketplaceVersions(draft = mp2, submitted = mp3, rejected = mp1)
    )
  }

  /**
   * `v` leaves the live, draft and rejected lists and joins the submitted list, replacing any
   * submitted entry with the same build.
   */
  def submitMarketplaceVersion(v: PluginVersion, m: Modification): Plugin =
  {
    def p1 = versions filter { _ /== v }
    def mp1 = marketplaceVersions.rejected filter { _.pluginVersion /== v }
    def mp2 = marketplaceVersions.draft filter { _ /== v }
    def mp3 = addVersionToList(marketplaceVersions.submitted, v)
    copy(versions = p1,
         lastModified = Some(m),
         marketplaceVersions = MarketplaceVersions(draft = mp2, submitted = mp3, rejected = mp1)
    )
  }

  /**
   * The entry is removed from the live list by equality and kept in `deletedVersions` with its
   * artifact cleared, and that list is sorted ascending.
   */
  def deleteVersion(v: PluginVersion): Plugin =
    copy(versions = versions filter { _ /== v },
      deletedVersions = (v.copy(artifact = none) :: deletedVersions).sortWith(_ lt _))

  def reviewBy(u: User) = reviews.find { _.authorId === u._id }

  def reviewById(id: String) = reviews.find { _._id === Review.Id(id) }

  /**
   * Picks the highest published live version that is newer than `cur` and compatible with the
   * application build.
   */
  def findUpdate(cur: PluginVersion,
    app: Application.Id, bn: Application.BuildNumber, beta: Boolean): Option[PluginVersion] =
    publishedVersions filter { v ⇒ (v gt cur) && v.compatible(app, some(bn)) } sortWith(_ gt _) headOption

  /**
   * This is computed once per instance, so a copy made with `copy` gets its own fresh value.
   */
  lazy val toPluginListing: PluginListing =
    PluginListing(_id, pluginKey, name, icons.tiny, lastModified.map(_.date))

  lazy val toPluginSummary: PluginSummary =
    PluginSummary(_id, name, pluginKey, icons, vendorId, latestPublished, description, summary, reviews,
      lastModified, categories, marketingLabels, approval)
    
  def toCarouselBanner: Option[CarouselBanner] =
    banner.map(CarouselBanner(toPluginListing, _))
}
