/*
 * Shows and saves the signed-in user's profile. The page embeds a representation of the account's
 * user. The post, after the CSRF check, replaces the names and homepage and redirects back to the
 * page.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace._
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory._
import com.atlassian.marketplace.http.{MClientSession, MFlashMessage, Web, toSoyData}
import scalaz.Monad
import scalaz.syntax.monad._
import FieldValidation._

object ManageProfile {

  val pathTemplate = "/manage/profile"
  val url = pathTemplate

  def apply[M[+_]: Monad: Web: MAuth: Renderer: MApplication: MApplicationPlugins: MConfig:
      MDownloadTally: MPlugin: MUser: MVendor]: M[String] =
    for {
      a <- accountOrRedirect[M]
      // The representation is built for the current account, so the view sees the user as that
      // account sees itself.
      rep <- a.user.representationM[M].apply(Some(a))
      page <- Renderer.renderPage[M]("manage/profile", "user" -> rep,
        "manageProfile" -> Renderer.renderSection[M]("manageProfile").apply(toSoyData("user" -> rep)))
    } yield page

  def post[M[+_]: Monad: Web: MAuth: MClientSession: MFlashMessage: MUser]: M[Unit] =
    for {
      a <- accountOrRedirect[M]
      _ <- Csrf.check[M](url)
      // All four fields are validated together, so every failure is reported at once. On success
      // they overwrite a copy of the current user, and its other fields keep their values.
      v <- ApplyM[M].map4(validateRequiredM[M]("firstName", "First Name"), validateRequiredM[M]("lastName", "Last Name"),
        validateRequiredM[M]("displayName", "Display Name"), validateOptionalUri[M]("homepage", "Homepage URL")) {
        (fn, ln, dn, uri) => a.user.copy(firstName = fn, lastName = ln, displayName = dn, homePage = uri) }
      _ <- v.fold(handleFailure[M](_),
        MUser.updateUser[M](a.user, _) >> MFlashMessage.putFlashMessage[M]("info", "Your profile has been saved."))
      _ <- Web.redirect[M](url)
    } yield ()
}
