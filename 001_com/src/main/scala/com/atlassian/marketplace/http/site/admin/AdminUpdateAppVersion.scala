/*
 * Handles an admin form that edits one existing version of an application. After the admin and
 * CSRF checks, it finds the application by the key parameter and the stored version by its old
 * build number. It then validates the new version string and status from the request. Valid data
 * replaces the stored version through Application.addOrReplaceVersionAndMarkPluginsCompatibleM,
 * and invalid data goes to handleFailure. The comprehension then redirects to the application's
 * version list.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace.http.MClientSession
import com.atlassian.marketplace.http.MFlashMessage
import com.atlassian.marketplace.http.site.FieldValidation._
import com.atlassian.marketplace.http.site.FieldValidationFailure
import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.site.Csrf
import com.atlassian.marketplace.model.{Application, ApplicationVersion, ApplicationVersionStatus}
import com.atlassian.marketplace.{MApplication, MApplicationPlugins, MAuth, MPlugin, MSearch}
import scalaz._
import scalaz.syntax.monad._

object AdminUpdateAppVersion {
  def apply[M[+_]: Monad: Web: MClientSession: MFlashMessage: MAuth: MApplication: MApplicationPlugins: MPlugin: MSearch]: M[Unit] = {
    for {
      _ <- asAdminOrRedirect[M]
      key <- Web.firstRqParam[M]("key").orPass
      // The CSRF check is tied to this key's version-list URL, so it needs the key and runs before
      // any lookup or write.
      _ <- Csrf.check[M](AdminAppVersions.url(key))
      app <- MApplication.findApplicationByKey[M](key).orPass
      // The old build number picks which stored version is edited; it is not one of the validated
      // form fields.
      ver <- Web.firstLongRqParam[M]("oldBuildNum").orPass >>=
        (bn => Web.maybePass[M, ApplicationVersion](app.version(Application.BuildNumber(bn))))
      vld <- validate[M]
      _ <- vld.fold(
        list ⇒ handleFailure[M](list),
        d ⇒ Application.addOrReplaceVersionAndMarkPluginsCompatibleM[M](app, modify(ver, d))
      )
      _ <- Web.redirect[M](AdminAppVersions.url(key))
    } yield ()
  }

  private def modify(o: ApplicationVersion, d: AppVersionUpdateData): ApplicationVersion =
    // Only version and status are replaced; the build number and all other fields stay as stored.
    o.copy(version = d.version, status = d.status)

  private def validate[M[+_]: Monad: Web]: M[FieldValidation[AppVersionUpdateData]] =
    // Combines the required version text and the parsed status into one FieldValidation of
    // AppVersionUpdateData.
    ApplyM[M].map2(
      validateRequiredM[M]("version", "Version"),
      validateStatus[M]
    ) {
      AppVersionUpdateData(_, _)
    }

  private def validateStatus[M[+_]: Monad: Web]: M[ValidationNel[FieldValidationFailure, ApplicationVersionStatus]] =
    // The status field fails with "must be valid" when ApplicationVersionStatus.parse rejects the
    // appVersionStatus parameter.
    validateRequiredAndM("appVersionStatus", "Application version status", "must be valid", ApplicationVersionStatus.parse)

}
