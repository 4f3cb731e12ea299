/*
 * Serves the plugin REST resources: each of Get, Post, Put and Delete builds a RestRoot that binds
 * the route patterns below to handlers. The handlers are for-comprehensions over an abstract monad
 * M, and its type-class capabilities (Web, MAuth, MPlugin, MHamlet and so on) come from the
 * context's stores. A typical path reads the account, looks the plugin up by key and lifts absent
 * results through Web.maybePass. It then checks what the account may see or edit, builds a
 * representation and returns its JSON. Writes go through editable first, so the account, the
 * plugin and the edit right are all settled before anything is changed.
 */
package com.atlassian.marketplace.http.rest.resources

import java.util.Date

import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.{Authentication, AuthenticationSupport}
import com.atlassian.marketplace.external.akismet.{Akismet, Commenter}
import com.atlassian.marketplace.external.hamlet.{Hamlet, HamletCache}
import com.atlassian.marketplace.files.FileStore
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.rest.representations._
import com.atlassian.marketplace.http.rest.representations.LinkFactory.{binaryLinkM, canEditM, pagedPluginSummaryCollectionToLinker, rest, versionLinks}
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory._
import com.atlassian.marketplace.http.site.ContentSanitizer
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.spamhaus.{NoHit, SpamHaus}
import com.atlassian.marketplace.model.stats.DownloadTallyStore
import com.atlassian.marketplace.search.Search
import bigtop.routes.core._
import scalaz.Monad
import scalaz.Scalaz._

/**
 * The plugins under /rest/1.0/plugins: the list and its filter views, banners, one plugin or version or a version's
 * update, its recommendations, reviews and pricing; posting reviews and responses, putting a version, deleting a plugin.
 */
object Plugins {
  /**
   * The first path segment of every route here, and the head of every rest(...) link the handlers
   * build.
   */
  val plugins = "plugins"

  val all = plugins :/: end
  val banners = plugins :/: "banners" :/: end
  /**
   * Has the same shape as byKey; Filter.decode accepts only the keys of the filters listed below.
   */
  val byFilter = plugins :/: Filter :/: end
  val byKey = plugins :/: StringArg :/: end
  val byVersion = plugins :/: StringArg :/: "version" :/: StringArg :/: end
  val update = plugins :/: StringArg :/: "version" :/: StringArg :/: "update" :/: end
  val recommendations = plugins :/: StringArg :/: "bayesian-recommendations" :/: end
  val reviews = plugins :/: StringArg :/: "reviews" :/: end
  val review = plugins :/: StringArg :/: "reviews" :/: Args.ReviewId :/: end
  val response = plugins :/: StringArg :/: "reviews" :/: Args.ReviewId :/: "response" :/: end
  val pricing = plugins :/: StringArg :/: "pricing" :/: end
  val buildNumber = plugins :/: StringArg :/: "build-number" :/: Args.PluginBuildNumber :/: end

  /**
   * Decodes filter route segments, and its order is the order of the filter view links that list
   * adds to every page.
   */
  val filters = List(FilterBy.Featured, FilterBy.HighestRated, FilterBy.Recent, FilterBy.Popular, FilterBy.TopGrossing,
    FilterBy.Trending, FilterBy.ByAtlassian, FilterBy.Codegeist)

  /** A filter view by its key, such as "popular". */
  object Filter extends Arg[FilterBy] {
    /**
     * A key is an Option, so it is compared with some(in), and a filter without a key can never be
     * decoded; encode writes such a filter as "".
     */
    def decode(in: String) = filters.find(_.key === some(in))
    def encode(f: FilterBy) = f.key | ""
  }

  /**
   * Stars are checked later by Stars.read, and a number it rejects ends with 400.
   */
  case class ReviewBody(stars: Int, review: Option[String]) extends Representation
  /**
   * When isPublic is absent the response is stored as not public.
   */
  case class ResponseBody(response: String, isPublic: Option[Boolean]) extends Representation
  /**
   * A version's fields; `artifactId` names an artifact the account uploaded to /uploads/artifact, `links.binary` a
   * binary elsewhere; each compatibility is `{"applicationName", "min", "max"}` with the application's versions.
   */
  case class VersionBody(version: Option[String], status: Option[String], artifactId: Option[Long],
    stable: Option[Boolean], deployable: Option[Boolean], summary: Option[String], releaseNotes: Option[String],
    links: Option[Map[String, String]], license: Option[String], compatibilities: Option[List[Map[String, String]]],
    releaseDate: Option[String], supportType: Option[String], youtubeId: Option[String],
    pluginSystemVersion: Option[String], marketplaceType: Option[String]) extends Representation

  /**
   * Looks the key up, then lifts the Option through Web.maybePass, so an unknown key never reaches
   * the handler's later steps.
   */
  private def findPlugin[M[+_]: Monad: Web: MPlugin](key: String): M[Plugin] =
    MPlugin.findPluginByKey[M](key) >>= (Web.maybePass[M, Plugin](_))

  /** The application named by the `application` parameter. */
  private def application[M[+_]: Monad: Web: MApplication]: M[Option[Application]] =
    // With no parameter this yields none, but a parameter naming an unknown application goes
    // through maybePass instead of yielding none.
    Web.firstRqParam[M]("application") >>= (_.map(MApplication.findApplicationByKey[M](_) >>= (Web.maybePass[M, Application](_))).sequence)

  /**
   * The steps run in order: an account is required first (halting unauthorized), then the plugin,
   * then canEditM's verdict through allowed; the pair feeds the write handlers.
   */
  private def editable[M[+_]: Monad: Web: MAuth: MPlugin: MVendor](key: String) = for {
    a <- accountOrHaltUnauthorized[M]
    p <- findPlugin[M](key)
    _ <- canEditM[M](p, some(a)) >>= (allowed[M](_))
  } yield (a, p)

  object Get {
    def apply[C: ApplicationStore: ApplicationPluginsStore: Authentication: AuthenticationSupport: ConfigManager:
        ConnectionManager: DataCollectionStore: DownloadTallyStore: Hamlet: HamletCache: PluginStore: UserStore: VendorStore](
        context: C) =
      new RestRoot(context) {
        // The bare list is the FilterBy.All view; byFilter reuses the same handler with a decoded
        // filter.
        all >> { run { list[request.M](FilterBy.All) } }
        banners >> { run { findBanners[request.M] } }
        byFilter >> { (f: FilterBy) => run { list[request.M](f) } }
        byKey >> { (k: String) => run { plugin[request.M](k, none) } }
        byVersion >> { (k: String, v: String) => run { plugin[request.M](k, some(v)) } }
        // The same handler as byVersion, but newer = true makes it answer with the latest
        // published version above the named one.
        update >> { (k: String, v: String) => run { plugin[request.M](k, some(v), newer = true) } }
        recommendations >> { (k: String) => run { recommend[request.M](k,
          PluginStore[C].findPluginBayesRecommendations(k).mapK(_.run), DataCollectionStore[C].installCount) } }
        reviews >> { (k: String) => run { findReviews[request.M](k, none) } }
        review >> { (k: String, id: Review.Id) => run { findReviews[request.M](k, some(id)) } }
        // When pricingM finds no pricing, the None goes through maybePass rather than rendering an
        // empty body.
        pricing >> { (k: String) => run { (findPlugin[request.M](k) >>= (pricingM[request.M](_: Plugin)) >>= (Web.maybePass[request.M, HamsPricingRep](_))) map (_.asJson) } }
      }

    /** A page of approved plugins (their latest published versions), with the filter views and banners as links. */
    def list[M[+_]: Monad: Web: MAuth: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MHamlet: MPlugin: MUser:
        MVendor](filter: FilterBy): M[String] = for {
      // This account is optional and goes to the representations as is, unlike the write handlers,
      // which demand one.
      a <- MAuth.authAccount[M]
      params <- Web.rqParams[M]
      first <- Web.firstRqParams[M]
      bounds <- Web.getBounds[M]
      app <- application[M]
      priced <- Web.firstBooleanRqParam[M]("pricing")
      // The request parameters build the query, and a matched application's id overrides its app
      // field.
      q = pluginQueryFrom(filter, params).copy(app = app.map(_._id))
      c <- MPlugin.findSomePluginSummaries[M](q, bounds)
      // Pricing is fetched only when pricing=true; a failed lookup's toOption turns it into none,
      // so that summary simply has no pricing and the page is still built, and the joins flatten
      // the nested Options.
      ps <- Plugin.latestPublishedVersions(c.xs).map { case (s, v) =>
        priced.option(MHamlet.findPricingByKey[M](s.pluginKey) map (_.toOption.join)).sequence map (pr => (s, v, pr.join)) }.sequence
      // Holds the total match count from the store beside this page's items, so paging links can
      // be made.
      page = Page(Cursor(ps, c.count), bounds)
      // Adds a banners link, then one link per filter with its key as the relation; a keyless
      // filter would link to plugins alone with relation "".
      views = Link(rest(plugins, "banners"), "banners") :: filters.map(f => Link(rest(plugins :: f.key.toList: _*), f.key | ""))
      rep <- page.summaryRepresentationM[M](a, page.linksMap(filter.key.toList, q.categories, first) ++ views, filter.key)
    } yield rep.asJson

    def findBanners[M[+_]: Monad: Web: MApplication: MConfig: MPlugin]: M[String] = for {
      params <- Web.rqParams[M]
      bounds <- Web.getBounds[M]
      app <- application[M]
      // Only banners whose approval is BannerApproved are listed, filtered by the same query
      // parameters and application as the plugin list.
      c <- MPlugin.findBanners[M](pluginQueryFrom(FilterBy.All, params).copy(app = app.map(_._id),
        bannerApproval = some(BannerApproved)), bounds)
      // Combines the required image with the optional carousel image applicatively; a banner
      // without a carousel image gets none for it.
      bs <- c.xs.toList.map(b => (imageRepM[M](b.banner.image) |@| b.banner.carouselImage.map(imageRepM[M](_)).sequence)(
        BannerRep(b.pluginListing.pluginKey, b.pluginListing.name, _, _, b.banner.approved.shows))).sequence
    } yield BannerCollectionRep(List(Link(rest(plugins, "banners"), "self")), c.count, bs).asJson

    /**
     * The plugin at its latest version the account may see (the latest compatible one with `application` and
     * `buildNumber`), or at the named version, or at the latest published one `newer` than it; `pricing`,
     * `limit-versions` and `limit-reviews` as the client asks.
     */
    def plugin[M[+_]: Monad: Web: MAuth: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MHamlet: MPlugin:
        MUser: MVendor](key: String, version: Option[String], newer: Boolean = false): M[String] = for {
      a <- MAuth.authAccount[M]
      p <- findPlugin[M](key)
      app <- application[M]
      bn <- Web.firstLongRqParam[M]("buildNumber")
      // A named version is sought among the non-deleted versions; with newer it gives way to
      // latestPublished only when that is gt it, so asking for 1.0 while 1.2 is published gives
      // 1.2, and asking for the latest itself gives none. The result must pass
      // canViewPluginVersionM. With no name, an application picks the last authorized version
      // compatible with it and buildNumber; otherwise latestAuthorizedM picks. Every none ends in
      // maybePass.
      v <- version.cata(s => p.allNonDeletedVersions.find(_.version === s).flatMap(x => if (newer) p.latestPublished.filter(_ gt x)
          else some(x)).cata(v => User.canViewPluginVersionM[M](a, p, v) map (_.option(v)), none.point[M]),
        app.cata(x => Plugin.authorizedVersionsM[M](p, a) map (_.filter(_.compatible(x._id, bn.map(Long.box))).lastOption),
          Plugin.latestAuthorizedM[M](p, a))) >>= (Web.maybePass[M, PluginVersion](_))
      // Index 0 is limit-versions and index 1 is limit-reviews; a missing or non-integer value is
      // none.
      limits <- List("limit-versions", "limit-reviews").map(Web.firstRqParam[M](_) map (_ >>= (_.parseInt.toOption))).sequence
      pr <- Web.firstBooleanRqParam[M]("pricing") >>= (_.option(pricingM[M](p)).sequence map (_.join))
      // Version links are added only when a version was named; the reviews limit is applied below
      // by truncation.
      rep <- (p, v).representationM[M](a, version.map(_ => versionLinks(key, v)), limits(0))
    } yield rep.copy(pricing = pr,
      links = rep.links ++ version.cata(_ => Nil, List(Link(rest(plugins, key, "bayesian-recommendations"), "bayesian-recommendations"))),
      reviews = rep.reviews.copy(reviews = rep.reviews.reviews.take(limits(1) | Int.MaxValue))).asJson

    /** The plugin's own prices (or its draft add-on's over its application's), or None when HAMS has none. */
    def pricingM[M[+_]: Monad: MApplication: MHamlet](p: Plugin): M[Option[HamsPricingRep]] = for {
      // Only the first application compatible with the plugin is used for the application's
      // prices.
      app <- MApplication.findApplicationsCompatibleWithPlugin[M](p) map (_.headOption)
      ap <- app.map(x => MHamlet.findPricingByKey[M](x.key)).sequence
      pp <- MHamlet.findPricingByKey[M](p.pluginKey)
    } yield (app |@| ap.flatMap(_.toOption.join))((x, y) =>
      (x, p, y, pp.toOption.join, p.draftHamsAddOn).representation.pluginPricing).join

    def recommend[M[+_]: Monad: Web: MAuth: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser:
        MVendor](key: String, recs: M[Option[PluginRecommendations]], installs: M[Int]): M[String] = {
      // Guards against a zero install total: ratio(5, 20) is 0.25 and ratio(3, 0) is 0.0.
      def ratio(x: Int, n: Int) = if (n == 0) 0.0 else x.toDouble / n
      for {
        a <- MAuth.authAccount[M]
        // Called only so that an unknown plugin key stops here; the plugin itself is not used.
        _ <- findPlugin[M](key)
        r <- recs
        n <- installs
        // Each recommended key is looked up and paired with its latest version the account may
        // see. Keys that are unknown, or that have no such version, yield none and are dropped by
        // the flatten below. A missing totalInstalls counts as 0.
        ps <- r.toList.flatMap(_.recommendations).map(x => MPlugin.findPluginByKey[M](x.key) >>= (_.map(p =>
          Plugin.latestAuthorizedM[M](p, a) >>= (_.map(v => (p, v).summaryRepresentationM[M](a) map (RecommendedPluginRep(_,
            ratio(x.totalInstalls | 0, n), List(ConditionalProbability(key, x.probability)), x.count))).sequence)
          ).sequence map (_.join))).sequence
      } yield PluginRecommendationsRep(List(Link(rest(plugins, key, "bayesian-recommendations"), "self")), key,
        ratio(r.cata(_.installs, 0), n), ps.flatten).asJson
    }

    /** The reviews the account may see, or the one with the given id. */
    def findReviews[M[+_]: Monad: Web: MAuth: MPlugin: MUser: MVendor](key: String, id: Option[Review.Id]): M[String] = for {
      a <- MAuth.authAccount[M]
      p <- findPlugin[M](key)
      // Keeps only reviews the account may view, and with an id only the one matching it.
      rs = p.reviews.filter(r => User.canViewReview(a, r) && id.forall(_ === r._id))
      reps <- rs.map(r => (p, r).representationM[M](a)).sequence
      // With an id but no visible match the request passes here, which is what lets the yield take
      // reps.head.
      _ <- Web.passUnless[M](id.isEmpty || reps.nonEmpty)
    } yield id.cata(_ => reps.head.asJson, ReviewCollectionRep(List(Link(rest(plugins, key, "reviews"), "self")), reps).asJson)
  }

  object Post {
    def apply[C: Akismet: Authentication: AuthenticationSupport: ConfigManager: ConnectionManager: PluginStore: SpamHaus:
        UserStore: VendorStore](context: C) =
      new RestRoot(context) {
        reviews >> { (k: String) => run { postReview[request.M](k, bodyOf(kernel),
          SpamHaus[C].queryBlockList(_) map (_.exists(_ /== NoHit))) } }
        response >> { (k: String, id: Review.Id) => run { postResponse[request.M](k, id, bodyOf(kernel)) } }
      }

    /** Adds or replaces the account's review, flagged when Akismet takes it for spam or SpamHaus lists the sender. */
    def postReview[M[+_]: Monad: Web: MAuth: MAkismet: MPlugin: MUser: MVendor](key: String, body: String,
        listed: String => M[Boolean]): M[String] = for {
      a <- accountOrHaltUnauthorized[M]
      p <- findPlugin[M](key)
      b <- parse[M, ReviewBody](body)
      // Stars.read rejects values outside its set, and the request ends with 400.
      stars <- Stars.read(b.stars).cata(_.point[M], badRequest[M]("stars must be 1, 2, 3 or 4"))
      ip <- Web.rqRemoteAddrOrForwardedFor[M]
      agent <- Web.rqHeader[M]("User-Agent")
      referrer <- Web.rqHeader[M]("Referer")
      // Akismet is asked only when the review has text; without text spam is none.
      spam <- b.review.map(MAkismet.checkComment[M](ip, agent, referrer, none, Commenter.fromUser(a.user), _)).sequence
      blocked <- listed(ip)
      // The store is given a function from the review id to the review. It is stamped with the
      // build number of the plugin's latest version and flagged when the sender is listed or
      // Akismet answered true; an Akismet answer with no verdict counts as not spam.
      r <- MPlugin.replaceOrAddReview[M](p)(Review(_, p.latest.buildNumber, a.user._id, stars, new Date, b.review,
        flaggedByAkismet = blocked || spam.exists(_.getOrElse(false)))) >>= (Web.maybePass[M, Review](_))
      // Answers 201 whether the review was added or replaced.
      _ <- Web.setResponseStatus[M](201)
      rep <- (p, r).representationM[M](some(a))
    } yield rep.asJson

    def postResponse[M[+_]: Monad: Web: MAuth: MPlugin: MUser: MVendor](key: String, id: Review.Id, body: String): M[String] =
      for {
        // Only accounts that can edit the plugin may respond to its reviews.
        ap <- editable[M](key)
        (a, p) = ap
        r <- Web.maybePass[M, Review](p.reviewById(id))
        b <- parse[M, ResponseBody](body)
        // The text is sanitized, and text the sanitizer rejects is stored as "". Any earlier
        // response on the review is replaced.
        nr = r.copy(response = some(ReviewResponse(ContentSanitizer.sanitize(b.response).toOption | "", b.isPublic | false)))
        _ <- MPlugin.updateReview[M](p, r, nr)
        rep <- (p, nr).representationM[M](some(a))
      } yield rep.asJson
  }

  object Put {
    def apply[C: ApplicationStore: ApplicationPluginsStore: ArtifactSubmissionStore: Authentication: AuthenticationSupport:
        ConfigManager: ConnectionManager: DownloadTallyStore: PluginStore: Search: UserStore: VendorStore](context: C) =
      new RestRoot(context) {
        buildNumber >> { (k: String, bn: Plugin.BuildNumber) => run { putVersion[request.M](k, bn, bodyOf(kernel)) } }
      }

    /**
     * Adds or replaces the version with this build number: the body's fields over the version's own, or over the
     * plugin's latest version for a new one; a named artifact becomes the version's binary. A `Public` status is
     * published, a `Private` one a draft.
     */
    def putVersion[M[+_]: Monad: Web: MAuth: MApplication: MApplicationPlugins: MArtifactSubmission: MConfig: MDownloadTally:
        MPlugin: MSearch: MUser: MVendor](key: String, bn: Plugin.BuildNumber, body: String): M[String] = {
      // The value a field's text reads as, none without it; text it can't read ends with 400.
      def known[A, B](name: String, s: Option[A])(f: A => Option[B]): M[Option[B]] =
        // Absent text gives none, while text f cannot read ends with 400, such as "unknown license
        // X".
        s.map(x => f(x).cata(_.point[M], badRequest[M]("unknown " + name + " " + x))).sequence
      for {
        ap <- editable[M](key)
        (a, p) = ap
        b <- parse[M, VersionBody](body)
        // Matched by build number across all of the plugin's version collections; none means this
        // put adds a version.
        old = p.versionFromAllCollections(bn)
        // A new version must name its version string; a replacement may keep the old one.
        version <- (b.version orElse old.map(_.version)).cata(_.point[M], badRequest[M]("version is required"))
        // Besides the names PluginVersionStatus.parse reads, "public" and "private" are accepted
        // in any case.
        status <- known("status", b.status)(s => PluginVersionStatus.parse(s) orElse
          Map("public" -> PluginVersionPublished, "private" -> PluginVersionDraft).get(s.toLowerCase))
        license <- known("license", b.license)(License.parse)
        support <- known("supportType", b.supportType)(SupportType.parse)
        system <- known("pluginSystemVersion", b.pluginSystemVersion)(PluginSystemVersion.parse)
        market <- known("marketplaceType", b.marketplaceType)(MarketplaceType.parse)
        date <- known("releaseDate", b.releaseDate)(parseDate(_).map(_.toDate))
        // Only an absolute URI is accepted as the binary link.
        uri <- known("links.binary", b.links.flatMap(_.get("binary")))(AbsoluteURI(_).toOption.map(_.toURI))
        apps <- MApplication.findAllApplications[M]
        // Each entry must name a known application and give min and max strings that both match
        // versions of it. A single unmatched entry makes the whole list none, which ends with 400
        // like any other unreadable field.
        compat <- known("compatibilities", b.compatibilities)(_.traverse(c =>
          apps.find(x => c.get("applicationName") === some(x.name)).flatMap(x => {
            def bound(k: String) = x.versions.find(v => c.get(k) === some(v.version)).map(_.buildNumber)
            ^(bound("min"), bound("max"))(Compatibility(x._id, _, _)) })))
        // An artifact submission is accepted only when it exists and was created by this account's
        // user; otherwise the request ends with 400.
        art <- b.artifactId.map(id => MArtifactSubmission.findArtifactSubmission[M](ArtifactSubmission.Id(id)) >>= (_.filter(
          _.createdBy == a.user._id).cata(_.point[M], badRequest[M]("unknown artifact " + id)))).sequence
        bin <- art.map(x => binaryLinkM[M](x.artifact.fileName) map (URL.toUri(_))).sequence
        // Fields the body leaves out come from the replaced version, or from the plugin's latest
        // for a new one.
        base = old | p.latest
        // The release date defaults to the old version's date, then to now, and its author stays
        // the old one's. The artifact and binary fall back only to the old version, never to the
        // latest version a new one is based on. The binary prefers the uploaded artifact, then
        // links.binary.
        v = base.copy(buildNumber = bn, version = version,
          release = Release(date | old.cata(_.release.date, new Date), old.cata(_.release.by, a.user._id)),
          status = status | base.status, stable = b.stable | base.stable, deployable = b.deployable | base.deployable,
          artifact = art.map(_.artifact) orElse old.flatMap(_.artifact),
          links = base.links.copy(binary = bin orElse uri orElse old.flatMap(_.links.binary)),
          summary = b.summary orElse base.summary, releaseNotes = b.releaseNotes orElse base.releaseNotes,
          license = license | base.license, supportType = support | base.supportType,
          pluginSystemVersion = system | base.pluginSystemVersion, marketplaceType = market | base.marketplaceType,
          youtubeId = b.youtubeId orElse base.youtubeId, compatibilities = compat | base.compatibilities)
        // Stamps the change with the current time and user.
        np <- Plugin.addOrReplaceVersionAndIndexM[M](p, v, Modification(new Date, a.user._id))
        // The submission is deleted only after the version holding its artifact has been stored.
        _ <- art.map(MArtifactSubmission.deleteArtifactSubmission[M](_)).sequence
        rep <- (np, v).versionRepresentationM[M](some(a))
      } yield rep.asJson
    }
  }

  object Delete {
    def apply[C: ApplicationPluginsStore: Authentication: AuthenticationSupport: ConnectionManager: DownloadTallyStore: FileStore:
        PluginStore: Search: VendorStore](context: C) =
      new RestRoot(context) {
        byKey >> { (k: String) => run { deletePlugin[request.M](k) } }
      }

    def deletePlugin[M[+_]: Monad: Web: MAuth: MDownloadTally: MFile: MPlugin: MSearch: MVendor](key: String): M[Unit] =
      // The plugin is deleted and unindexed only after editable has found an account with edit
      // rights.
      editable[M](key) >>= { case (_, p) => Plugin.deleteAndUnindexM[M](p) }
  }
}
