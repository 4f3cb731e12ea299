/*
 * Handles admin review of add-ons, either approving or rejecting a whole plugin or a single
 * submitted marketplace version chosen by build number. Every endpoint goes through
 * AdminPluginReview.run, which requires an admin, checks CSRF against the review list URL, and
 * looks the plugin up by the "key" request parameter. It then runs the given action and redirects
 * back to the review list. Approvals first push any draft HAMS pricing, and only if that succeeds
 * do they enqueue it and update and reindex the plugin. Rejections store an optional sanitized
 * reason.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace.external.ServiceError
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace._
import com.atlassian.marketplace.http.{MFlashMessage, truncate, Web, MClientSession}
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.site.{ContentSanitizer, Csrf, Renderer}
import com.atlassian.marketplace.http.site.sendPluginWatcherEmails
import com.atlassian.marketplace.http.site.manage.ManageVendorById
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.Plugin.BuildNumber.PluginBuildNumberOrder
import scalaz.{Monad, OptionT, Validation}
import scalaz.Scalaz._

private object AdminPluginReview
{
  /**
   * A missing "key" parameter or an unknown plugin key is handed to orPass, so neither m nor the
   * final redirect runs.
   */
  def run[M[+_]: Monad: Web: MAuth: MClientSession: MFlashMessage: MPlugin]
      (m: (Plugin, Account) => M[Unit]): M[Unit] =
    for {
      a ← asAdminOrRedirect[M]
      _ ← Csrf.check[M](AdminReviewPlugins.url)
      s ← Web.firstRqParam("key").orPass
      p ← MPlugin.findPluginByKey(s).orPass
      _ ← m(p, a)
      _ ← Web.redirect(AdminReviewPlugins.url)
    } yield ()

  def submitHamsPricingAndApprovePlugin[M[+_]: Monad: Web: MHamlet: MHamsAddOnQueue: MPlugin: MSearch:
      MDownloadTally: MFlashMessage]
      (p: Plugin, pv: Option[PluginVersion], user: User): M[Unit] = {

    // A draft add-on is used only when the plugin already has a submitted marketplace version;
    // otherwise pricing, enqueueing and the draft refresh are all skipped.
    val draftHamsAddOn =
      if (Plugin.hasSubmittedMarketplaceVersion(p))
        p.draftHamsAddOn map { haoDraft ⇒
          // Now is a good time to update the name & summary of the HAO representation if necessary, because
          // we know it already has a submitted version.
          haoDraft.copy(name = p.name, description = p.summary map (truncate(_)))
        }
      else None

    def enqueue: M[Any] =
      draftHamsAddOn match {
        case Some(hao) ⇒ MHamsAddOnQueue.enqueueHamsAddOn(hao, user)
        // Yielding a successful Validation keeps both branches the same shape; the enqueue result
        // is discarded either way.
        case None ⇒ ().success[ServiceError].point[M]
      }

    def approve: M[Unit] =
      pv match {
        case Some(v) ⇒ approveMarketplaceVersionAndRemoveDraftAddOn[M](p, v)
        case None ⇒ approveAndRemoveDraftAddOn[M](p)
      }

    val hamsPricing: M[Validation[ServiceError, Unit]] =
      draftHamsAddOn match {
        case Some(hao) ⇒ MHamlet.createOrUpdateAddOn[M](hao, user)
        case None ⇒ ().success.point[M]
      }

    for {
      result ← hamsPricing
      // On a pricing error the flash shows the error's validation message if it has one, else the
      // generic text, and approve never runs, so the plugin stays unapproved and keeps its draft
      // add-on.
      _ ← result.fold(
        err ⇒ MFlashMessage.putFlashMessage("error",
            err.validationErrorOr("Sorry! We can't save your pricing details because of a problem with " +
                "our system. Please try again later.")) >>
            Web.redirect(AdminReviewPlugins.url),
        u ⇒ enqueue >> approve
      )
    } yield ()
  }

  /**
   * The approved version is moved out of every marketplace list by build number and into versions;
   * e.g. submitted build 42 leaves submitted and joins versions. The approval field is left
   * unchanged here.
   */
  private def approveMarketplaceVersionAndRemoveDraftAddOn[M[+_]: Monad: MPlugin: MSearch: MDownloadTally]
      (p: Plugin, v: PluginVersion): M[Unit] = {
    def mversions = MarketplaceVersions(
      p.marketplaceVersions.draft filter (pv ⇒ pv.buildNumber /== v.buildNumber),
      p.marketplaceVersions.submitted filter (pv ⇒ pv.buildNumber /== v.buildNumber),
      p.marketplaceVersions.rejected filter (r ⇒ r.pluginVersion.buildNumber /== v.buildNumber)
    )
    Plugin.updateAndIndexM[M](
      p,
      p.copy(
        versions = Plugin.addVersionToList(p.versions, v),
        marketplaceVersions = mversions,
        draftHamsAddOn = None
      )
    )
  }

  private def approveAndRemoveDraftAddOn[M[+_]: Monad: MPlugin: MSearch: MDownloadTally](p: Plugin): M[Unit] =
    // Whole-plugin approval changes only approval and the draft add-on, leaving versions and
    // marketplace lists alone.
    Plugin.updateAndIndexM[M](p, p.copy(approval = PluginApproved, draftHamsAddOn = None))
}

object AdminApprovePlugin
{
  def apply[M[+_]: Monad: Web: MAuth: MClientSession: MHamlet: MHamsAddOnQueue: MPlugin: MSearch: MDownloadTally:
      MFlashMessage]: M[Unit] =
    AdminPluginReview.run[M] { (p, a) ⇒
      AdminPluginReview.submitHamsPricingAndApprovePlugin[M](p, None, a.user)
    }
}

object AdminRejectPlugin
{
  def apply[M[+_]: Monad: Web: MClientSession: MFlashMessage: MAuth: MPlugin]: M[Unit] =
    AdminPluginReview.run[M] { (p, a) ⇒
      for {
        // A missing reason, or one the sanitizer rejects, becomes None; the rejection is still
        // recorded.
        r ← Web.firstRqParam("reason").map(_.flatMap(ContentSanitizer.sanitize(_).toOption))
        // This path uses updatePlugin directly rather than updateAndIndexM.
        _ ← MPlugin.updatePlugin(p, p.copy(approval = PluginRejected(r)))
      } yield ()
    }
}

object AdminApproveMarketplaceVersion
{
  def apply[M[+_]: Monad: Web: MAuth: MClientSession: MApplication: MApplicationPlugins: MConfig: MDownloadTally:
    MEmail: MFlashMessage: MHamlet: MHamsAddOnQueue: MNotificationSetting: MPlugin: MSearch: MUser: MVendor: Renderer]: M[Unit] =
    AdminPluginReview.run[M] { (p, a) ⇒
      def approve = for {
        bn ← OptionT(Web.firstLongRqParam("buildNum")).map(Plugin.BuildNumber(_))
        v ← OptionT(p.marketplaceVersions.submitted.find(pv ⇒ pv.buildNumber === bn).point[M])
        // A failed agreement check flashes the message and redirects to the vendor's manage page
        // rather than the review list.
        _ ← validate(v).fold(
            s ⇒ MFlashMessage.putFlashMessage("error", s) >> Web.redirect(ManageVendorById.url(p.vendorId)),
            pv ⇒ submitMarketplaceVersion[M](p, pv, a.user)
        ).liftM[OptionT]
      } yield ()
      Web.toWebOptionOps(approve.run).orPass
    }

  def validate(v: PluginVersion): Validation[String, PluginVersion] =
    // A version is approvable only when at least one agreement has been accepted on it.
    if (v.acceptedAgreements.isEmpty)
      ("The marketplace agreement has not been accepted on this add-on version, so it may not be approved.  " +
          "Please contact the vendor to coordinate acceptance.").fail
    else v.success

  def submitMarketplaceVersion[M[+_]: Monad: Web: MApplication: MApplicationPlugins: MConfig: MDownloadTally:
    MEmail: MFlashMessage: MHamlet: MHamsAddOnQueue: MNotificationSetting: MPlugin: MSearch: MUser: MVendor: Renderer]
      (p: Plugin, pv: PluginVersion, user: User): M[Unit] =
    for {
      _ ← AdminPluginReview.submitHamsPricingAndApprovePlugin[M](p, Some(pv), user)
      // Watcher emails go out only for versions whose status is PluginVersionPublished.
      _ ← if (pv.status === PluginVersionPublished) sendPluginWatcherEmails[M](p, pv) else ().point[M]
    } yield ()
}

object AdminRejectMarketplaceVersion
{
  def apply[M[+_]: Monad: Web: MClientSession: MFlashMessage: MAuth: MPlugin: MFile: MSearch: MDownloadTally]: M[Unit] =
    AdminPluginReview.run[M] { (p, a) ⇒
      for {
        // Only a build number matching a submitted version gets through; anything else goes to
        // orPass.
        v ← Web.firstLongRqParam("buildNum").orPass.map(version(p, _)).orPass
        r ← Web.firstRqParam("reason").map(_.flatMap(ContentSanitizer.sanitize(_).toOption))
        _ ← rejectMarketplaceVersion[M](p, v, r)
      } yield ()
    }

  private def version(p: Plugin, bn: Long): Option[PluginVersion] =
    p.marketplaceVersions.submitted.find(_.buildNumber === Plugin.BuildNumber(bn))

  private def rejectMarketplaceVersion[M[+_]: Monad: MPlugin: MFile: MSearch: MDownloadTally]
    (p: Plugin, v: PluginVersion, reason: Option[String]): M[Unit] =
    // The plugin is updated and reindexed first, then the rejected version's artifact is passed to
    // deleteIfM.
    Plugin.updateAndIndexM[M](p, p.copy(marketplaceVersions = rejectedVersions(p, v, reason)))
      .>> (PluginArtifact.deleteIfM[M](v.artifact))

  /**
   * Drops the version from draft and submitted by build number and prepends its Rejection, so the
   * newest rejection comes first.
   */
  private def rejectedVersions(p: Plugin, v: PluginVersion, r: Option[String]) = {
    val draft = p.marketplaceVersions.draft filter (_.buildNumber /== v.buildNumber)
    val submitted = p.marketplaceVersions.submitted filter (_.buildNumber /== v.buildNumber)
    val rejection = Rejection(v, r)
    MarketplaceVersions(draft, submitted, rejection :: p.marketplaceVersions.rejected)
  }
}
