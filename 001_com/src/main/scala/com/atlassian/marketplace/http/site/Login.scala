/*
 * Serves the login form to users who are not already signed in. It also handles the form's
 * submission: success redirects to the site root, and failure redirects back to the form with an
 * error flash message.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.MAuth
import com.atlassian.marketplace.http.{MFlashMessage, Web, toSoyData}
import scalaz.Monad
import scalaz.syntax.monad._

object Login {

  val pathTemplate = "/login"
  val url = pathTemplate

  def apply[M[+_]: Monad: Web: MAuth: Renderer]: M[String] =
    redirectIfAuthenticated[M] >> Renderer.renderPage[M]("login/login",
      "login" -> Renderer.renderSection[M]("login").apply(toSoyData()))

  /** Scentry's form strategy reads `username` and `password`; with `rememberme` the remember-me cookie is set. */
  def post[M[+_]: Monad: Web: MAuth: MFlashMessage]: M[Unit] =
    MAuth.authenticate[M] >>= (_.fold(
      MFlashMessage.putFlashMessage[M]("error", "Your username or password is incorrect.") >> Web.redirect[M](url))(
      _ => Web.redirect[M]("/")))
}
