/*
 * Builds the REST representation values for plugins, versions, reviews, users, vendors,
 * applications and listings. Links come from LinkFactory. Anything not held in the model value
 * itself, such as vendors, users, compatible applications, download counts and image URLs, is
 * looked up through capability type classes such as MUser and MVendor over a monad M. Lookups are
 * chained in for-comprehensions, combined with |@| when they are independent, and gathered from
 * lists with sequence. Larger representations reuse smaller ones: a plugin's representation embeds
 * its summary, version and review representations. The forms that return Kleisli[IO, C, _] fix M
 * to a reader over a C that carries the matching store instances.
 */
package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.external.answers.QuestionSummary
import com.atlassian.marketplace.external.hamlet.{HamsAddOn, HamsPricing}
import com.atlassian.marketplace.http.{Links, Page, URL, urlBuilder}
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.stats.DownloadTallyStore
import LinkFactory._
import scalaz.{Kleisli, Monad}
import scalaz.Scalaz._
import scalaz.effect.IO

/**
 * Turns model values into their representations. Each representor is an implicit class, so `import
 * RepresentationFactory._` lets a value be represented directly. `representation` builds a representation from the
 * value alone, `representationM` looks up what else it shows in the stores of M, and the `summary` forms build the
 * short representations. An account decides what it may see: e-mail addresses, flags, private responses, the
 * Marketplace versions and the edit links of what it may edit.
 */
object RepresentationFactory {
  def imageRepM[M[+_]: MConfig: Monad](i: Image): M[ImageRep] =
    imageLinksM[M](i) map (ImageRep(_, i.width, i.height, i.altText))

  /**
   * sequence turns Option[M[ImageRep]] into M[Option[ImageRep]]; a missing image needs no lookup
   * and gives None.
   */
  private def imagesM[M[+_]: MConfig: Monad](is: Option[Image]): M[Option[ImageRep]] = is.map(imageRepM[M](_)).sequence

  private def releasedByM[M[+_]: MUser: Monad](v: PluginVersion): M[Option[String]] =
    // None when the release's user is not found.
    MUser.findUser[M](v.release.by) map (_.map(_.displayName))

  private def versionSummaryM[M[+_]: MUser: Monad](key: String, v: PluginVersion): M[PluginVersionSummaryRep] =
    releasedByM[M](v) map (PluginVersionSummaryRep(versionLinks(key, v), v.buildNumber, v.version, v.status.shows,
      v.stable, v.summary, v.release.date, _))

  private def versionRepM[M[+_]: MApplication: MApplicationPlugins: MConfig: MUser: Monad](key: String,
      v: PluginVersion, rejection: Option[String]): M[PluginVersionRep] = {
    // An application version unknown for the build number shows as an empty version string next to
    // that build number.
    def at(a: Application, bn: Application.BuildNumber) = VersionAndBuildNumber(a.version(bn).map(_.version) | "", bn)
    for {
      by <- releasedByM[M](v)
      // The compatible applications are fetched once and reused in the yield to name each
      // compatibility. A compatibility whose application is not in this list is dropped.
      apps <- MApplication.findApplicationsCompatibleWithPluginVersion[M](v)
      appReps <- apps.toList.map(applicationRepresentor(_).summaryRepresentationM[M]).sequence
      // Each screenshot's image and its optional carousel image are looked up together, and the
      // screenshots keep their order.
      shots <- v.screenshots.map(s => (imageRepM[M](s.image) |@| imagesM[M](s.carouselImage))(ScreenshotRep(s.name, _, _))).sequence
    } yield PluginVersionRep(versionLinks(key, v), v.buildNumber, v.release.date, by, v.focus.map(_.shows), v.stable,
      v.status.shows, licenseRepresentor(v.license).representation, v.version, v.deployable, v.supportType.shows,
      PluginSystemVersion.key(v.pluginSystemVersion), v.pluginSystemVersion.shows, v.releaseNotes, v.summary, appReps,
      v.compatibilities.flatMap(c => apps.find(_._id == c.application).map(a => VersionCompatibilityRep(a.name, at(a, c.min), at(a, c.max)))),
      Map("name" -> v.marketplaceType.shows, "tooltip" -> MarketplaceType.tooltip(v.marketplaceType)),
      v.acceptedAgreements.nonEmpty, PluginVersion.autoUpdateAllowed(v, v.links.binary.map(_.toString)), rejection, shots)
  }

  /**
   * Builds the short form from a summary and a chosen version. The old-version flag is true when
   * the latest published version is greater than v. The review count leaves out reviews flagged by
   * Akismet. The codegeist2012Entry flag is true only when the plugin carries that marketing
   * label.
   */
  private def summaryM[M[+_]: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MUser: MVendor: Monad](
      s: PluginSummary, v: PluginVersion, pricing: Option[HamsPricing], a: Option[Account],
      rejection: Option[String]): M[PluginSummaryRep] =
    for {
      vendor <- MVendor.findVendor[M](s.vendorId)
      version <- versionRepM[M](s.pluginKey, v, rejection)
      icons <- (imagesM[M](s.icons.default) |@| imagesM[M](s.icons.tiny))(IconsRep(_, _))
      downloads <- MDownloadTally.numberOfDownloads[M, PluginSummary](s)
      // When the modifying user is not found, the user's id is shown in place of a display name.
      modified <- s.lastModified.map(m => MUser.findUser[M](m.by) map (u =>
        ModificationRep(u.cata(_.displayName, m.by.toString), m.date))).sequence
    } yield PluginSummaryRep(pluginLinks(s.pluginKey), s.name, s.pluginKey, vendor.map(_.summaryRepresentation(a)), version,
      s.latestPublished.exists(_ gt v), icons, s.summary,
      ReviewTallyRep(reviewsLinks(s.pluginKey), s.averageStars, s.reviews.count(!_.flaggedByAkismet)),
      s.categories.map(c => PluginCategoryRep(categoryLinks(c), c)), downloads,
      PluginApprovalRep(s.approval.shows, s.approval.rejReasonOrNone), modified, s.latestPublished.map(_.release.date),
      version.compatibleApplications, pricing.map(pricingRep(rest("plugins", s.pluginKey, "pricing"), _)),
      s.marketingLabels contains "codegeist2012")

  /**
   * Each pricing item is copied field by field, and the pricing gets only a self link.
   */
  private def pricingRep(self: URL, p: HamsPricing) = HamsPricingRep(List(Link(self, "self")), p.item.map(i =>
    HamsPricingItemRep(i.id, i.description, i.unitDescription, i.usdAmount, i.unitCount, i.enterprise, i.starter,
      false, i.saleType, i.licenseType)), p.expertDiscountOptOut, p.parent, p.lastModified)

  implicit class pluginAndVersionToRepresentor(pv: (Plugin, PluginVersion)) {
    private val (p, v) = pv
    /**
     * The reason recorded for the rejected version with x's build number; None when that version
     * was not rejected or no reason was given.
     */
    private def rejection(x: PluginVersion) = p.rejectedVersion(x.buildNumber).flatMap(_.reason)

    /**
     * The versions are those the account may see, the latest `latestVersions` of them (all by default) in full; the
     * Marketplace drafts, submissions and rejections only to those who may edit the plugin.
     */
    def representationM[M[+_]: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MUser: MVendor: Monad](
        a: Option[Account], links: Option[Links] = None, latestVersions: Option[Int] = None): M[PluginRep] =
      for {
        // Links passed by the caller replace the default plugin-and-version links, so none of the
        // edit links are added for them.
        ls <- links.cata(_.point[M], pluginAndVersionToLinker(pv).linksM[M](a))
        s <- summaryRepresentationM[M](a)
        edit <- canEditM[M](p, a)
        vs <- Plugin.authorizedVersionsM[M](p, a)
        // Takes the last latestVersions entries of vs in reverse order. With five versions and
        // Some(2), only the final two are represented in full, last first; the total still reports
        // vs.size.
        versions <- vs.reverse.take(latestVersions | vs.size).toList.map(x => versionRepM[M](p.pluginKey, x, rejection(x))).sequence
        // Each of the three entries needs a lookup only when the account may edit. Otherwise it is
        // None without any lookup. The list order draft, submitted, rejected is what mvs(0),
        // mvs(1) and mvs(2) rely on below.
        mvs <- List(p.marketplaceVersions.draft, p.marketplaceVersions.submitted, p.marketplaceVersions.rejected.map(_.pluginVersion)).
          map(xs => edit.option(xs.map(versionSummaryM[M](p.pluginKey, _)).sequence).sequence).sequence
        apps <- MApplication.findApplicationsCompatibleWithPlugin[M](p) >>= (_.toList.map(applicationRepresentor(_).summaryRepresentationM[M]).sequence)
        banner <- p.banner.map(b => (imageRepM[M](b.image) |@| imagesM[M](b.carouselImage))(
          BannerRep(p.pluginKey, p.name, _, _, b.approved.shows))).sequence
        // Reviews flagged by Akismet are left out of the plugin's review list.
        reviews <- p.reviews.filterNot(_.flaggedByAkismet).map(r => reviewToRepresentor((p, r)).representationM[M](a)).sequence
      } yield PluginRep(ls, p.creationDate, p.name, p.pluginKey, p.description, p.summary, s.approval, v.deployable,
        s.downloadCount, s.lastModified, s.vendor, PluginMediaRep(s.icons, banner, v.youtubeId, s.version.screenshots),
        s.reviewSummary, ReviewCollectionRep(List(Link(rest("plugins", p.pluginKey, "reviews"), "self")), reviews),
        s.categories, s.version, Versions(versions, vs.size, mvs(0), mvs(1), mvs(2)), s.isOldVersion, apps,
        googleAnalyticsId = p.googleAnalyticsId, codegeist2012Entry = s.codegeist2012Entry)

    /** As representationM, with the version's own links (its REST resource, page and downloads) by default. */
    def versionRepresentationM[M[+_]: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MUser: MVendor: Monad](
        a: Option[Account], links: Option[Links] = None, latestVersions: Option[Int] = None): M[PluginRep] =
      representationM[M](a, links orElse some(versionLinks(p.pluginKey, v)), latestVersions)

    def summaryRepresentationM[M[+_]: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MUser: MVendor: Monad](
        a: Option[Account]): M[PluginSummaryRep] =
      // The plugin's own summary carries no pricing, but it does carry v's rejection reason.
      summaryM[M](p.toPluginSummary, v, none, a, rejection(v))
  }

  implicit class pluginSummaryAndVersionToRepresentor(sv: (PluginSummary, PluginVersion)) {
    def summaryRepresentation[C: ApplicationStore: ApplicationPluginsStore: ConfigManager: DownloadTallyStore: UserStore: VendorStore](
        a: Option[Account]): Kleisli[IO, C, PluginSummaryRep] =
      // Unlike the plugin-and-version form, this summary never carries pricing or a rejection
      // reason.
      summaryM[Kleisli[IO, C, +?]](sv._1, sv._2, none, a, none)
  }

  implicit class pagedPluginSummaryCollectionRepresentor(ps: Page[(PluginSummary, PluginVersion, Option[HamsPricing])]) {
    def summaryRepresentationM[M[+_]: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MUser: MVendor: Monad](
        a: Option[Account], links: Links, selectedFilter: Option[String]): M[PluginSummaryCollectionRep] =
      // The count comes from the page, not from the number of elements represented.
      ps.elts.toList.map { case (s, v, pr) => summaryM[M](s, v, pr, a, none) }.sequence map
        (PluginSummaryCollectionRep(links, _, ps.count, selectedFilter))
  }

  implicit class reviewToRepresentor(pr: (Plugin, Review)) {
    private val (p, r) = pr

    /**
     * Admins see the flags; an account sees whether it flagged the review and the flaggers it may see; a private
     * response shows only to admins, the review's author and those who may edit the plugin.
     */
    def representationM[M[+_]: MUser: MVendor: Monad](a: Option[Account]): M[ReviewRep] =
      for {
        author <- Review.authorM[M](r)
        flaggers <- Review.flaggersM[M](a, r)
        edit <- canEditM[M](p, a)
      } yield {
        // Only admins get the Akismet and flag fields, which are None for everyone else. The
        // flagged-by-me field is None for an anonymous caller and Some(true or false) otherwise.
        val admin = a.exists(_.isAdmin)
        val self = reviewLink(p.pluginKey, r)
        ReviewRep(List(self), p.name, author.map(_.summaryRepresentation(a)), Stars.intVal(r.stars), r.date, r.review,
          r.response.filter(x => x.isPublic || admin || edit || a.exists(_.user._id == r.authorId)).map(x =>
            ReviewResponseRep(List(Link(self.href ++/ "response", "self")), x.response, x.isPublic)),
          admin.option(r.flaggedByAkismet), admin.option(r.flags.nonEmpty), a.map(x => r.flags.contains(x.user._id)),
          flaggers.map(_.summaryRepresentation(a)))
      }

    def representation[C: UserStore: VendorStore](a: Option[Account]): Kleisli[IO, C, ReviewRep] =
      representationM[Kleisli[IO, C, +?]](a)
  }

  implicit class userToRepresentor(u: User) {
    /**
     * Some only for an admin or for the user themselves; None for anyone else and for an anonymous
     * caller.
     */
    private def email(a: Option[Account]) = a.filter(x => x.isAdmin || x.user._id == u._id).map(_ => u.email)

    /** The e-mail address shows only to the user and to admins. */
    def summaryRepresentation(a: Option[Account]) = UserSummaryRep(u._id, userLinks(u._id), u.displayName, email(a))

    /** With the user's reviews of plugins that have a published version, and the user's vendors. */
    def representationM[M[+_]: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser: MVendor: Monad]:
        // Returns a function of the account, so the lookups run only once it is applied.
        Option[Account] => M[UserRep] = a =>
      for {
        prs <- MPlugin.pluginsReviewedBy[M](u)
        // Reviews of plugins with no published version are dropped. Each remaining review embeds
        // the plugin summarised against its latest published version.
        reviews <- prs.toList.flatMap { case (p, r) => p.latestPublished.map(v =>
          pluginAndVersionToRepresentor((p, v)).summaryRepresentationM[M](a) map
            (UserReviewRep(_, List(reviewLink(p.pluginKey, r)), Stars.intVal(r.stars), r.date, r.review)))
        }.sequence
        vendors <- MVendor.findVendorsForUserId[M](u._id)
      } yield UserRep(u._id, userLinks(u._id), u.displayName, u.username, u.firstName, u.lastName, u.homePage,
        email(a), reviews, vendors.map(_.summaryRepresentation(a)))
  }

  implicit class vendorToRepresentor(v: Vendor) {
    /**
     * Unlike the user summary, the vendor's e-mail is included whatever the account.
     */
    def summaryRepresentation(a: Option[Account]) = VendorSummaryRep(vendorLinks(v._id), v._id, v.name, v.email)

    /** The vendor's users show as `userToRepresentor(_).summaryRepresentation(a)` does. */
    def representationM[M[+_]: MConfig: MUser: Monad](a: Option[Account]): M[VendorRep] =
      for {
        logo <- imagesM[M](v.logo)
        icon <- imagesM[M](v.icon)
        users <- MUser.findUsersById[M](v.users)
      } yield VendorRep(v._id, vendorLinks(v._id), v.name, v.description, logo, icon,
        v.address.map(x => AddressRep(x.line1, x.line2, x.city, x.state, x.postCode, x.country)), v.email, v.phone,
        v.supportOrg.map(o => SupportOrganizationRep(o.name, o.details.map(d => d.label -> d.text).toMap)),
        v.otherContactDetails, users.map(_.summaryRepresentation(a)))
  }

  implicit class applicationStatusRepresentor(s: ApplicationStatus) {
    /**
     * The key is the lowercased display form: a status that shows as Published gets the key
     * published.
     */
    def representation = KeyValueRep[ApplicationStatus](s.shows.toLowerCase, s.shows)
  }

  implicit class applicationVersionStatusRepresentor(s: ApplicationVersionStatus) {
    def representation = KeyValueRep[ApplicationVersionStatus](s.shows.toLowerCase, s.shows)
  }

  implicit class applicationSummaryRepresentor(s: ApplicationSummary) {
    def representationM[M[+_]: MApplicationPlugins: Monad]: M[ApplicationSummaryRep] =
      // Each summary needs one lookup to count the application's plugins.
      MApplicationPlugins.numberOfPluginsForApplication[M](s._id) map
        (ApplicationSummaryRep(applicationLinks(s.key), s.key, s.name, s.introduction, s.order, s.status.representation, _))
  }

  implicit class applicationRepresentor(app: Application) {
    def summaryRepresentationM[M[+_]: MApplicationPlugins: Monad]: M[ApplicationSummaryRep] =
      // Rebuilt as an ApplicationSummary so that it shares that representor and its plugin count.
      ApplicationSummary(app._id, app.order, app.key, app.name, app.introduction, app.status).representationM[M]

    /** The unpublished versions show only to admins. */
    def representationM[M[+_]: MApplicationPlugins: Monad](a: Option[Account]): M[ApplicationRep] =
      (summaryRepresentationM[M] |@| MApplicationPlugins.findCategoriesForApplication[M](app._id)) { (s, cs) =>
        // The links, name, order, status and plugin count are taken from the summary
        // representation rather than rebuilt.
        ApplicationRep(s.links, s.key, s.name, s.introduction, s.order, s.status, s.pluginCount,
          app.versions.filter(v => a.exists(_.isAdmin) || v.status === ApplicationVersionPublished).
            map(v => applicationVersionRepresentor((app, v)).summaryRepresentation), cs)
      }
  }

  implicit class applicationVersionRepresentor(av: (Application, ApplicationVersion)) {
    def summaryRepresentation = {
      val (a, v) = av
      // The alternate link points to the version's admin page, and the build number is boxed as a
      // java.lang.Long.
      ApplicationVersionSummaryRep(List(html(site("admin", "applications", a.key, "versions", v.buildNumber.toString), "alternate")),
        java.lang.Long.valueOf(v.buildNumber), v.version, v.released.date, v.status.representation)
    }
  }

  implicit class applicationCategoriesCollectionRepresentor(ac: (Application, List[String])) {
    def representation = ApplicationCategoriesCollectionRep(ac._1.name, ac._1.key,
      ac._2.map(c => ApplicationCategoryRep(categoryLinks(c), c)))
  }

  implicit class applicationGridRepresentor(ag: (ApplicationSummary, List[PluginGridListing])) {
    /**
     * The application summary and every listing's icon lookup are combined; the listings keep
     * their order.
     */
    def representationM[M[+_]: MApplicationPlugins: MConfig: Monad]: M[ApplicationGridRep] =
      (ag._1.representationM[M] |@| ag._2.map(g => imagesM[M](g.icon) map
        (PluginGridListingRep(pluginLinks(g.pluginKey), g.pluginKey, g.name, g.downloadCount, _))).sequence)(ApplicationGridRep(_, _))
  }

  /** A category's tile: its icon and the number of approved plugins in it. */
  implicit class categoryGridEntryRepresentor(c: Category) {
    /**
     * The count covers only plugins in this category that are approved; the link runs a site
     * search for the category.
     */
    def representationM[M[+_]: MConfig: MPlugin: Monad]: M[CategoryGridEntryRep] =
      (imageRepM[M](c.icon) |@| MPlugin.findAllPluginsCount[M](PluginQuery(categories = Set(c.name), approvalStatus = some(PluginApproved))))(
        CategoryGridEntryRep(List(Link(site("plugins").query("category" -> c.name), "category-search")), c.name, _, _))
  }

  implicit class marketingLabelToRepresentor(l: MarketingLabel) {
    def representationM[M[+_]: MConfig: Monad]: M[MarketingLabelRep] =
      // The link opens the site's plugin list filtered by this label.
      imagesM[M](l.image) map (MarketingLabelRep(List(html(site("plugins").query("marketingLabel" -> l.name), "alternate")),
        l.name, l.description, _, l.order, l.display))
  }

  implicit class pluginListingToRepresentor(l: PluginListing) {
    def representationM[M[+_]: MConfig: Monad]: M[PluginListingRep] = l.linksM[M] map (PluginListingRep(_, l.pluginKey, l.name))
  }

  implicit class pluginListingCollectionToRepresentor(ls: List[PluginListing]) {
    def representationM[M[+_]: MConfig: Monad]: M[PluginListingCollectionRep] =
      // The collection itself gets no links.
      ls.map(_.representationM[M]).sequence map (PluginListingCollectionRep(Nil, _))
  }

  implicit class licenseRepresentor(l: License) {
    /**
     * Gets an alternate link only when the license has a URI.
     */
    def representation = LicenseRep(l.uri.map(u => html(URL(u.toString), "alternate")).toList, l.id, l.shows)
  }

  implicit class questionCollectionToRepresentor(qs: List[QuestionSummary]) {
    def summaryRepresentationM[M[+_]: MConfig: Monad]: M[QuestionsCollectionRep] =
      // The answers web URI is shown without its trailing slash.
      MConfig.configAnswersWebUri[M] map (u => QuestionsCollectionRep(qs.map(q =>
        QuestionRep(q.url, q.title, q.author, q.score, q.answers, q.views, q.tags, q.added_at)), AbsoluteURI.removeTrailingSlash(u.shows)))
  }

  /** The plugin's pricing is its pending or draft add-on's prices over its own (or else the application's) items. */
  implicit class hamsApplicationAndPluginPricingRepresentor(
      t: (Application, Plugin, HamsPricing, Option[HamsPricing], Option[HamsAddOn])) {
    def representation = {
      val (app, p, appPricing, pluginPricing, addOn) = t
      // With an add-on, each item of the plugin's pricing, or else the application's, takes the
      // add-on's USD amount for the same id. Items with no match in the add-on keep their own
      // amount. For example, item 1 at 10 becomes 15 when the add-on prices item 1 at 15. Without
      // an add-on, the plugin's pricing is shown unchanged.
      val priced = addOn.map(o => HamsPricing(none, (pluginPricing | appPricing).item.map(i =>
        o.pricing.find(_.id == i.id).cata(x => i.copy(usdAmount = x.usdAmount), i)), o.expertDiscountOptOut, some(o.parent),
        o.lastModified)) orElse pluginPricing
      // The application's pricing is always present; the plugin's is present only when there was
      // an add-on or plugin pricing.
      HamsApplicationAndPluginPricingRep(pricingRep(rest("applications", app.key, "pricing"), appPricing),
        priced.map(pricingRep(rest("plugins", p.pluginKey, "pricing"), _)))
    }
  }
}
