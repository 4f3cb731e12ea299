/*
 * Handles a request to add a version to an existing plugin. The request must come from a logged-in
 * account, carry a "key" parameter, pass a CSRF check against the form URL, name a plugin that
 * exists, and come from a user who may edit it; otherwise it is passed on. The submitted version
 * is then built and validated. Failures are recorded and redirect back to the form. On success the
 * version is stored, the used upload is deleted, watchers may be emailed, and the user is
 * redirected.
 */
package com.atlassian.marketplace.http.site.manage

import java.util.Date
import scalaz._, Scalaz._
import com.atlassian.marketplace._
import com.atlassian.marketplace.model.Plugin, Plugin._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.auth._
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.Web._
import com.atlassian.marketplace.http.site._

object ManageAddPluginVersion {
  def apply[M[+_]: Monad: Web: MAuth: MClientSession: MFlashMessage: MConfig: MApplication: MApplicationPlugins:
    MApprovals: MArtifactSubmission: MDownloadTally: MEmail: MNotificationSetting: MPlugin: MSearch: MUser: MVendor: Renderer]: M[Unit] =
    for {
      a <- accountOrRedirect[M]
      key <- Web.firstRqParam[M]("key").orPass
      _ <- Csrf.check[M](ManageAddPluginVersionForm.url(key))

      p <- MPlugin.findPluginByKey[M](key).orPass
      _ <- User.canEditPluginM[M, Plugin](a, p) >>= (Web.passUnless[M](_))

      nv <- newVersion[M](p, a)
      // nv is a ValidationNel, so fold takes the failure branch with the accumulated field errors
      // or the success branch with the built version.
      _ <- nv.fold(
        list => FieldValidation.handleFailure[M](list) >> Web.redirect[M](ManageAddPluginVersionForm.url(key)),
        v =>    add[M](p, v, a) >>= (np => deleteUsedUpload[M](a) >> notify[M](np, v) >> Web.redirect[M](redirectUrl(p, v)))
      )
    } yield ()

  def redirectUrl(p: Plugin, v: PluginVersion): String =
    // p is the plugin as loaded before the add, so a first Marketplace version leads to the
    // pricing page.
    if (!Plugin.hasMarketplaceEnabledVersion(p) && v.marketplaceType === Marketplace) {
      ManagePluginPricin.url(p.pluginKey)
    } else {
      ManagePluginByKey.url(p.pluginKey)
    }

  def add[M[+_]: Monad: Web: MConfig: MApplicationPlugins: MApprovals: MDownloadTally: MEmail: MPlugin: MSearch: MVendor: Renderer](
      p: Plugin, v: PluginVersion, a: Account): M[Plugin] =
    // A true "approval" parameter submits the version (after maybeCreateIssueAndEmail); otherwise
    // it is added or replaced directly. Both paths stamp the current time and the account's user
    // id.
    Web.firstBooleanRqParam[M]("approval").ifM(
      maybeCreateIssueAndEmail[M](a, p, v) >>
        Plugin.submitMarketplaceVersionAndIndexM[M](p, v, Modification(new Date, a.user._id)),
      Plugin.addOrReplaceVersionAndIndexM[M](p, v, Modification(new Date, a.user._id))
    )

  def notify[M[+_]: Monad: MConfig: MApplication: MApplicationPlugins: MDownloadTally: MEmail: MNotificationSetting: MPlugin: MUser: MVendor: Renderer](
      p: Plugin, v: PluginVersion): M[Unit] =
    // Watchers are emailed only for a published version that is not awaiting Marketplace
    // submission; otherwise nothing happens.
    if (v.status === PluginVersionPublished && !Plugin.isMarketplaceVersionSubmitted(p, v))
      sendPluginWatcherEmails[M](p, v)
    else
      ().point[M]

  private def newVersion[M[+_]: Monad: Web: MApplication: MUser](
    p: Plugin, a: Account
  ): M[ValidationNel[FieldValidationFailure, PluginVersion]] =
    // flatMap runs the uniqueness check only when building succeeded, so its error is never
    // combined with field errors.
    createPluginVersion[M](a) map { _.flatMap(validateUniqueBuildNumber(p, _)) }

  private def validateUniqueBuildNumber(p: Plugin, pv: PluginVersion): Validation[NonEmptyList[FieldValidationFailure], PluginVersion] =
    // A matching build number in any of the plugin's version collections rejects the version.
    p.versionFromAllCollections(pv.buildNumber) match {
      case Some(_) => notUnique.failNel
      case None => copyScreenshots(p, pv).success
    }

  private def copyScreenshots(p: Plugin, pv: PluginVersion): PluginVersion = {
    // Screenshots come from the latest published version, or are empty if there is none, replacing
    // whatever the submission carried.
    val screenshots = p.latestPublished.map(_.screenshots).getOrElse(Nil)
    pv.copy(screenshots = screenshots)
  }

  private def notUnique =
    FieldValidationFailure("buildNumber", "Build Number", "must be unique to this add-on")
}
