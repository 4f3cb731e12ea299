/*
 * Handles an admin form post that adds a version to an application. The request passes through an
 * admin check, a CSRF check against the versions page URL, and an application lookup by the "key"
 * parameter. Then the form fields are validated into an ApplicationVersion. A failure goes to
 * FieldValidation.handleFailure; a success is added or replaces a version, and the application's
 * plugins are marked compatible. The step after either branch redirects to the versions page.
 */
package com.atlassian.marketplace.http.site.admin

import java.util.Date

import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.{MClientSession, MFlashMessage, Web}
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.site._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.Application.BuildNumber

import scalaz.{Validation, ValidationNel, Monad, NonEmptyList}
import scalaz.syntax.monad._
import scalaz.syntax.std.option._
import scalaz.syntax.std.string._

/**
 * Processes a request from the admin UI to create a new ApplicationVersion for a given application.
 */ 
object AdminAddAppVersion {
  def apply[M[+_]: Monad: Web: MAuth: MFlashMessage:
            MClientSession: MApplication: MApplicationPlugins: MPlugin: MSearch]: M[Unit] =
  for {
    account <- asAdminOrRedirect
    key <- Web.firstRqParam("key").orPass

    _ <- Csrf.check(AdminAppVersions.url(key))

    app <- MApplication.findApplicationByKey(key).orPass

    ver <- buildVersion(app, account)
    // The fold picks the branch from the validation result, so the store is only updated when
    // every field has passed.
    _ <- ver.fold(FieldValidation.handleFailure[M], Application.addOrReplaceVersionAndMarkPluginsCompatibleM[M](app, _))

    _ <- Web.redirect(AdminAppVersions.url(key))
  } yield ()

  private def buildVersion[M[+_]: Monad: Web](app: Application, a: Account) =
    validateAppVersionDataForApp(app).map { _.map { d =>
      import d._
      // Stamps the new version with the current time and the acting admin's user id.
      ApplicationVersion(buildNumber, version, Modification(new Date(), a.user._id), status)
    }}

  private def validateAppVersionDataForApp[M[+_]: Monad: Web](app: Application) = {
    import FieldValidation._
    // Combines the three field results into an AppVersionData.
    ApplyM[M].map3(
      validateBuildNumber(app),
      validateRequiredM("version", "Version"),
      validateAppVersionStatus) { AppVersionData(_, _, _) }
  }

  private def validateBuildNumber[M[+_]: Monad: Web](app: Application): M[Validation[NonEmptyList[FieldValidationFailure], BuildNumber]] =
    // flatMap runs the uniqueness check only after parsing succeeds, so "abc" reports only "must
    // be a valid integer".
    validateBuildNumberParses.map(_.flatMap { validateBuildNumberIsUnique(app, _) })

  private def validateBuildNumberParses[M[+_]: Monad: Web]: M[ValidationNel[FieldValidationFailure, BuildNumber]] =
    FieldValidation.validateRequiredAndM("buildNumber", "Build number", "must be a valid integer",
      s => s.parseLong.map(BuildNumber(_)).toOption)

  // an existing version with this build number makes the value invalid
  private def validateBuildNumberIsUnique(app: Application, d: BuildNumber) =
    FieldValidation.validate("buildNumber", "Build number", "must be unique to this application", d,
      (bn: BuildNumber) => app.version(bn).cata(_ => None, Some(bn)))

  private def validateAppVersionStatus[M[+_]: Monad: Web]: M[ValidationNel[FieldValidationFailure, ApplicationVersionStatus]] =
    FieldValidation.validateRequiredAndM("appVersionStatus", "Application version status", "must be valid",
      ApplicationVersionStatus.parse(_))
}
