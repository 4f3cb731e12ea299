/*
 * Creates an application with one initial version from an admin form post. The caller must be an
 * admin and pass the CSRF check. Each form field is then validated in the effect M, with failures
 * collected into a non-empty list. Valid data becomes a function that still needs an application
 * id, and createApplication receives it; a failure goes to handleFailure instead. The request ends
 * with a redirect to the admin applications page.
 */
package com.atlassian.marketplace.http.site.admin

import java.util.Date

import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.site.{Csrf, FieldValidationFailure}
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.http.site.FieldValidation._
import com.atlassian.marketplace.http._
import scalaz.syntax.std.string._
import scalaz.syntax.std.option._
import scalaz.std.option.{some, none}
import scalaz.{EitherT, Monad, NonEmptyList, ValidationNel}
import scalaz.syntax.monad._

object AdminAddApplication {

  def apply[M[+_]: Monad: Web: MClientSession: MFlashMessage: MAuth: MApplication]: M[Unit] =
    for {
      a <- asAdminOrRedirect[M]
      _ <- Csrf.check[M](AdminApps.url)
      v <- validate[M](a)
      // The failure side carries every collected field error; the success side is the id-taking
      // function built by makeApp.
      _ <- v.fold(handleFailure[M](_), MApplication.createApplication[M](_))
      _ <- Web.redirect[M](AdminApps.url)
    } yield ()

  def validate[M[+_]: Monad: Web: MApplication](a: Account): M[FieldValidation[Application.Id => Application]] =
    ApplyM[M].map2(
      validateAppData[M],
      validateAppVersionData[M]
    )(makeApp(a))

  def validateAppData[M[+_]: Monad: Web: MApplication]: M[ValidationNel[FieldValidationFailure, AppData]] =
    ApplyM[M].map5(
      validateRequiredM[M]("name", "Name"),
      validateRequiredM[M]("introduction", "Introduction"),
      validateAppKey[M],
      validateRequiredIntM[M]("sortorder", "Sort order"),
      validateRequiredAndM[M, ApplicationStatus]("publishedStatus", "Published status", "must be valid", ApplicationStatus.parse)
    )(AppData.apply)

  /**
   * EitherT stops at the first failing check, so the lookup in isNewKey runs only for keys with
   * allowed characters. fromEitherT turns the result back into an accumulating validation for
   * map5.
   */
  def validateAppKey[M[+_]: Monad: Web: MApplication]: M[ValidationNel[FieldValidationFailure, String]] = {
    // the key must contain only allowed characters and must not be used by an existing application
    def key =
      for {
        _ <- validateKey[M]("can only contain letters, numbers, periods, dashes, and underscores", hasRightCharacters(_).point[M])
        k <- validateKey[M]("must be unique", isNewKey[M](_))
      } yield k

    fromEitherT(key)
  }

  def hasRightCharacters(s: String): Option[String] =
    // The pattern is anchored at both ends, so find succeeds only when every character is a
    // letter, digit, period, dash, underscore or colon. An empty string also matches.
    if ("""^[A-Za-z0-9\.\-_:]*$""".r.pattern.matcher(s).find) some(s) else none

  def isNewKey[M[+_]: Monad: MApplication](s: String): M[Option[String]] =
    // A key already used by an application gives none, which rejects it; an unused key gives
    // some(s).
    MApplication.findApplicationByKey[M](s) map { _ cata (_ => none, some(s)) }

  def validateKey[M[+_]: Monad: Web](msg: String, v: String => M[Option[String]]): EitherT[M, NonEmptyList[FieldValidationFailure], String] =
    toEitherT(validateRequiredAndMM("key", "Key", msg, v))

  def validateAppVersionData[M[+_]: Monad: Web]: M[FieldValidation[AppVersionData]] =
    ApplyM[M].map3(
      validateBuildNumber[M],
      validateRequiredM[M]("version", "Version"),
      validateAppVersionStatus[M]
    )(AppVersionData.apply)

  def validateBuildNumber[M[+_]: Monad: Web] =
    // parseLong fails on input such as "12a", and toOption turns that into None, which reports
    // "must be a valid integer".
    validateRequiredAndM[M, Application.BuildNumber]("buildNumber", "Build number", "must be a valid integer",
      (s: String) => (s.parseLong map { l => Application.BuildNumber(l) }).toOption)

  def validateAppVersionStatus[M[+_]: Monad: Web] =
    validateRequiredAndM[M, ApplicationVersionStatus]("appVersionStatus", "Application version status", "must be valid",
      ApplicationVersionStatus.parse)

  /**
   * The function is curried so validate can fix the account and the validated data, leaving the id
   * to be supplied at creation.
   */
  def makeApp(a: Account)(app: AppData, ver: AppVersionData)(i: Application.Id): Application =
    Application(i, app.sortOrder, app.key, app.name, app.introduction, List(makeVersion(ver, a)), app.status)

  def makeVersion(ver: AppVersionData, a: Account): ApplicationVersion =
    // The first version is stamped with the current time and the creating admin's user id.
    ApplicationVersion(ver.buildNumber, ver.version, Modification(new Date, a.user._id), ver.status)
}
