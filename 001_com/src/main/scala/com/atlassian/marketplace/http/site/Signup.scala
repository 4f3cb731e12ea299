/*
 * Handles the signup page: form renders it with fresh captcha HTML, and apply processes the
 * submitted fields. Both first run redirectIfAuthenticated. A failed submission passes its errors
 * to handleFailure and redirects back to the signup url. A valid one creates the account and then
 * goes to /login. Username checks run one after another, while the other fields are validated
 * independently.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.{MAuth, MUser}
import com.atlassian.marketplace.http.{MFlashMessage, MClientSession, Web, toSoyData}
import scalaz._
import scalaz.syntax.monad._
import scalaz.syntax.equal._
import scalaz.syntax.std.boolean._
import scalaz.std.string._
import scalaz.std.option._
import FieldValidation._

object Signup {

  val pathTemplate = "/signup"
  val url = pathTemplate

  def form[M[+_]: Monad: Web: MAuth: Renderer]: M[String] =
    redirectIfAuthenticated[M] >> Renderer.renderPage[M]("signup/signup", "signup" -> Renderer.renderSection[M]("signup")
      .apply(toSoyData("captcha" -> Captcha.generateCaptchaHTML)))

  /**
   * On success this adds the auth account, then creates the user record, then calls authenticate,
   * and only then redirects to /login.
   */
  def apply[M[+_]: Monad: Web: MClientSession: MFlashMessage: MAuth: MUser]: M[Unit] = {
    for {
      rr <- redirectIfAuthenticated[M]
      n <- newUser[M]
      _ <- n.fold(
        errs => handleFailure[M](errs) >> Web.redirect[M](url),
        { case (f, pw) =>
          MAuth.addAuthAccount[M](f, pw) >>
            MUser.createUser[M](f) >>
            MAuth.authenticate[M] >>
            Web.redirect[M]("/login")
        }
      )
    } yield ()
  }

  /**
   * map6 runs all six validations, so errors from every field gather in one NonEmptyList. The User
   * is built as a function of its id, with the username lowercased. With no displayName, firstName
   * "Ada" and lastName "Lee" give "Ada Lee". The captcha value is ignored; only its failure
   * counts.
   */
  private def newUser[M[+_]: Monad: Web: MAuth: MUser]: M[ValidationNel[FieldValidationFailure, (User.Id => User, String)]] = {
    Web.firstRqParam[M]("displayName") >>= { dn =>
      ApplyM[M].map6(
        validateRequiredM[M]("firstName", "First Name"),
        validateRequiredM[M]("lastName", "Last Name"),
        validateNewUsername[M]("username", "Email"),
        validateOptionalUri[M]("homepage", "Homepage URL"),
        validateNewPassword[M],
        validateCaptcha[M]) { (fn, ln, un, uri, p, _) =>
        ((l: User.Id) =>
          User(l, un.toLowerCase, un.toLowerCase, fn, ln, dn.getOrElse(fn + " " + ln), uri), p)
      }
    }
  }

  private def validateNewUsername[M[+_]: Monad: Web: MAuth: MUser](fieldId: String, fieldName: String): M[ValidationNel[FieldValidationFailure, String]] =
    // The EitherT chain stops at the first failure, so a malformed email never reaches either
    // lookup.
    fromEitherT(
      toEitherT(validateEmailAddress[M](fieldId, fieldName)) >>
      toEitherT(validateUserDoesNotExistInDB[M](fieldId, fieldName)) >>
      toEitherT(validateUserDoesNotExistInCrowd[M](fieldId, fieldName))
    )

  private def validateUserDoesNotExistInDB[M[+_]: Monad: Web: MUser](fieldId: String, fieldName: String): M[ValidationNel[FieldValidationFailure, String]] =
    // A found user maps to None; an unused name maps to Some(v).
    validateRequiredAndMM[M, String](fieldId, fieldName, "is already registered", v =>
      MUser.findUserByUsername[M](v) map { _.map(_ => none[String]).getOrElse(some(v)) }
    )

  private def validateUserDoesNotExistInCrowd[M[+_]: Monad: Web: MAuth](fieldId: String, fieldName: String): M[ValidationNel[FieldValidationFailure, String]] =
    validateRequiredAndMM[M, String](fieldId, fieldName, "is already registered", v =>
      MAuth.authAccountExists[M](v) map { if (_) none[String] else some(v) }
    )

  def validateNewPassword[M[+_]: Monad: Web]: M[ValidationNel[FieldValidationFailure, String]] = {
    // The EitherT chain only checks the confirmation after the password passes, so an empty
    // password reports only the Password error.
    def v: EitherT[M, NonEmptyList[FieldValidationFailure], String] =
      for {
        p <- toEitherT(validateRequiredM[M]("password", "Password"))
        _ <- toEitherT(validateRequiredAndM[M, Unit]("passwordConfirm", "Confirm Password", "must match Password",
          v => (p === v).option(())))
      } yield p
    fromEitherT(v)
  }
}
