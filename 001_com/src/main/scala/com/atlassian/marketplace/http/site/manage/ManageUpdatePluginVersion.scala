/*
 * Handles a submitted edit form for one existing plugin version. It reads the signed-in account,
 * the plugin key and the build number from the request, checks the CSRF token and edit rights, and
 * then validates the submitted fields. If validation fails, the failures are flashed and the user
 * goes back to the form. Otherwise the new version is stored, either by submitting it for approval
 * or by adding or replacing it directly, watchers may be emailed, and the user is redirected.
 * Every service is a type-class constraint on the abstract effect M, and the steps run in order
 * through its Monad.
 */
package com.atlassian.marketplace.http.site.manage

import java.util.Date
import com.atlassian.marketplace.auth._
import com.atlassian.marketplace.http.{MClientSession, MFlashMessage, Web}
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.site._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.Plugin._
import com.atlassian.marketplace.{MApplication, MApplicationPlugins, MApprovals, MAuth, MConfig, MDownloadTally, MEmail,
    MNotificationSetting, MPlugin, MSearch, MUser, MVendor}
import scalaz.std.option._
import scalaz.syntax.equal._
import scalaz.syntax.monad._
import scalaz.{Monad, ValidationNel}

object ManageUpdatePluginVersion {
  import scalaz.syntax.traverse.{ToFunctorOps => _, _}

  def apply[M[+_]: Monad: Web: MAuth: MClientSession: MFlashMessage: MConfig: MApplication: MApplicationPlugins:
            MApprovals: MDownloadTally: MEmail: MNotificationSetting: MPlugin: MSearch: MUser: MVendor: Renderer]: M[Unit] = {
    for {
      a <- accountOrRedirect[M]
      key <- Web.firstRqParam[M]("key").orPass
      buildNumber <- Web.firstLongRqParam[M]("buildNum").orPass.map(BuildNumber(_))
      // The CSRF check is tied to the form URL for this key and build, and it runs before any
      // lookup or write.
      _ <- Csrf.check[M](ManageUpdatePluginVersionForm.url(key, buildNumber))
      plugin <- MPlugin.findPluginByKey[M](key).orPass
      // The build number is searched across all of the plugin's version collections, not only the
      // published ones.
      version <- Web.maybePass[M, PluginVersion](plugin.versionFromAllCollections(buildNumber))
      // A false edit permission ends the handler through passUnless, so nothing below it runs.
      canEdit <- User.canEditPluginVersionM[M, Plugin](a, plugin, version).>>=(Web.passUnless[M](_))
      updated <- modify[M](version, a)
      // The version is stored before notify runs, and notify compares the version as loaded
      // against the edited one.
      _ <- updated.fold(
        failures => FieldValidation.handleFailure[M](failures) >> Web.redirect[M](ManageUpdatePluginVersionForm.url(key, buildNumber)),
        newVersion =>
          update[M](plugin, newVersion, a) >>
          notify[M](plugin, version, newVersion) >>
          Web.redirect[M](redirectUrl(plugin, newVersion))
      )
    } yield {}
  }

  private def modify[M[+_]: Monad: Web: MApplication: MUser](version: PluginVersion, a: Account): M[ValidationNel[FieldValidationFailure, PluginVersion]] = {
    import FieldValidation.ApplyM
    // map4 gives M of a ValidationNel that wraps M[PluginVersion]. sequence moves the inner M
    // outward, and join flattens M[M[...]]. As a result, modify_ reads its extra request
    // parameters only when all four validations pass.
    ApplyM[M].map4(
      BasicPluginVersionInfo.validate[M](a),
      validateReleaseLinks[M],
      parseContributors[M]("contributorsJson", "contributors", "Contributor List"),
      parseCompatibilities[M]("compatibilityJson", "compatible-applications", "Product Compatibility")
    )((info, links, contributors, compatibilities) =>
        modify_[M](version, a)(info, links, contributors, compatibilities)).map(_.sequence).join
  }

  private def modify_[M[+_]: Monad: Web](pv: PluginVersion, a: Account)(
    basicInfo: BasicPluginVersionInfo,
    releaseLinks: ReleaseLinks,
    contributors: List[Contributor],
    compatibilities: List[Compatibility]): M[PluginVersion] =
      for {
        // Only admins can change the strategy, and a missing or unparseable value becomes
        // AutoUpdateNever. Non-admins keep the version's existing strategy.
        autoUp <- if (a.isAdmin) {
          Web.firstRqParam[M]("autoUpdateStrategy").map(_.flatMap(AutoUpdateStrategy.parse).getOrElse(AutoUpdateNever))
        } else {
          pv.autoUpdateStrategy.point[M]
        }
        // Acceptance adds a new record at the head of the list, with the current time, the user id
        // and the current agreement URI. Earlier acceptances are kept.
        agrees = if (basicInfo.agreementAcceptance) {
          AgreementAcceptance(new Date, a.user._id, AgreementAcceptance.currentUri) :: pv.acceptedAgreements
        } else {
          pv.acceptedAgreements
        }
        stable <- Web.firstBooleanRqParam[M]("stable")
        // If sanitizing fails, the release notes are dropped to None rather than reported as a
        // validation error.
        notes <- Web.firstRqParam[M]("notes").map(_ >>= (ContentSanitizer.sanitize(_).toOption))
        youtube <- Web.firstRqParam[M]("youtubeId")
      } yield pv.copy(
        version = basicInfo.versionNumber,
        release = Release(basicInfo.releaseDate, pv.release.by),
        status = basicInfo.status,
        supportType = basicInfo.marketplaceInfo.supportType,
        pluginSystemVersion = basicInfo.marketplaceInfo.pluginSystemVersion,
        links = releaseLinks,
        deployable = basicInfo.marketplaceInfo.deployable,
        license = basicInfo.license,
        stable = stable,
        summary = some(basicInfo.releaseSummary),
        releaseNotes = notes,
        youtubeId = youtube,
        focus = basicInfo.focus,
        contributors = contributors.toList,
        compatibilities = compatibilities.toList,
        marketplaceType = basicInfo.marketplaceInfo.marketplaceType,
        acceptedAgreements = agrees,
        autoUpdateStrategy = autoUp,
        lastModified = some(Modification(new Date, a.user._id))
      )

  def redirectUrl(p: Plugin, v: PluginVersion): String =
    // The user goes to the manage page when the plugin already has a marketplace-enabled version
    // or when this version is not the Marketplace type. For example, the first Marketplace version
    // of a plugin with none enabled goes to the pricing page.
    if (hasMarketplaceEnabledVersion(p) || (v.marketplaceType /== Marketplace)) {
      ManagePluginByKey.url(p.pluginKey)
    }
    else {
      ManagePluginPricin.url(p.pluginKey)
    }

  def update[M[+_]: Monad: Web: MConfig: MApplicationPlugins: MApprovals: MDownloadTally: MEmail: MPlugin:
             MSearch: MVendor: Renderer](p: Plugin, v: PluginVersion, a: Account): M[Plugin] =
    // When the approval flag is true, an issue and email may be created before the version is
    // submitted for approval. Both branches stamp a Modification with the current time and the
    // user.
    Web.firstBooleanRqParam[M]("approval") ifM (
        maybeCreateIssueAndEmail[M](a, p, v) >>
        Plugin.submitMarketplaceVersionAndIndexM[M](p, v, Modification(new Date(), a.user._id)),
      Plugin.addOrReplaceVersionAndIndexM[M](p, v,
        Modification(new Date, a.user._id))
    )

  def notify[M[+_]: Monad: MConfig: MApplication: MApplicationPlugins: MDownloadTally: MEmail: MNotificationSetting:
             MPlugin: MUser: MVendor: Renderer](p: Plugin, ov: PluginVersion, nv: PluginVersion): M[Unit] = {
    // Watchers are emailed only when the version moves from draft to published and is not a
    // submitted marketplace version. A published-to-published edit sends nothing.
    if (ov.status === PluginVersionDraft && nv.status === PluginVersionPublished && !isMarketplaceVersionSubmitted(p, nv)) {
      sendPluginWatcherEmails[M](p, nv)
    } else {
      ().point[M]
    }
  }
}
