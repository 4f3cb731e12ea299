/*
 * Shows the password page to signed-in users and handles its form. After the CSRF check, the
 * current and new passwords are validated together, and only a valid pair updates the stored
 * password.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.MAuth
import com.atlassian.marketplace.http.{MClientSession, MFlashMessage, Web}
import scalaz.Monad
import scalaz.syntax.monad._
import scalaz.syntax.std.boolean._
import FieldValidation._

object ManagePassword {

  val pathTemplate = "/manage/password"
  val url = pathTemplate

  def apply[M[+_]: Monad: Web: MAuth: Renderer]: M[String] =
    accountOrRedirect[M] >> Renderer.renderPage[M]("manage/password")

  /** The current password is checked through the authenticator before the new one replaces it. */
  def post[M[+_]: Monad: Web: MAuth: MClientSession: MFlashMessage]: M[Unit] =
    for {
      a <- accountOrRedirect[M]
      _ <- Csrf.check[M](url)
      // map2 reports failures of both fields at once. The current password passes only when
      // checkPassword returns true, which option turns into Some(()). Only the new password is
      // kept.
      v <- ApplyM[M].map2(validateRequiredAndMM[M, Unit]("currentPassword", "Current Password", "is incorrect",
        MAuth.checkPassword[M](a.user.username, _) map (_.option(()))), Signup.validateNewPassword[M])((_, p) => p)
      _ <- v.fold(handleFailure[M](_), p => MAuth.updatePassword[M](a.user.username, p) >>= (ok =>
        if (ok) MFlashMessage.putFlashMessage[M]("info", "Your password has been changed.")
        else MFlashMessage.putFlashMessage[M]("error", "Your password could not be changed.")))
      // This redirect runs after both the failure and the success branch, so the user lands back
      // on the password page.
      _ <- Web.redirect[M](url)
    } yield ()
}
