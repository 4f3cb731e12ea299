/*
 * Handles a password-reset request. `form` renders the page, and `apply` validates the submitted
 * email. On a validation failure it records the field errors and redirects back; otherwise it sets
 * a random 12-character alphanumeric password for the matched user. If the auth update reports
 * success, the password is emailed, an info flash is set and the user is sent to the login page;
 * otherwise an error flash redirects back to the form. Every effect runs in an abstract monad `M`
 * supplied through type-class instances.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory
import com.atlassian.marketplace.http.{MFlashMessage, SoyDataFormatter, Web, toSoyData}
import com.atlassian.marketplace.model.User

import scalaz.syntax.monad._
import scalaz.Monad

import java.security.SecureRandom
import scala.util.Random

object ForgotPassword {

  val pathTemplate = "/profile/forgot"
  val url = pathTemplate

  def form[M[+_]: Renderer]: M[String] =
    Renderer.renderPage[M]("profile/forgot", "forgot" -> Renderer.renderSection[M]("forgot").apply(toSoyData()))

  /**
   * Resets the password of the user with the submitted email address.
   *
   * There's not much feedback other than the password succeeded or not.
   *
   */
  def apply[M[+_] : Monad : Web : MAuth : MEmail : MFlashMessage : MUser : Renderer]: M[Unit] =
    for {
      u <- validateForgotPasswordEmail
      // The Left side carries the validation failures; the Right side carries the user whose
      // password gets reset.
      r <- u.fold(l => FieldValidation.handleFailure(l) >> Web.redirect(url), resetPassword(_))
    } yield r

  /**
   * Seeded from `SecureRandom` and shared by every call to `alphanumeric`.
   */
  val srand = new Random(new SecureRandom())

  private def isAlphaNum(c: Char): Boolean = {
    (c >= 'A' && c <= 'Z') ||
      (c >= 'a' && c <= 'z') ||
      (c >= '0' && c <= '9')
  }

  /**
   * `nextPrintableChar` returns printable ASCII, and the filter keeps only the 62 letters and
   * digits; because the stream is lazy, `take 12` keeps drawing until 12 characters pass.
   */
  private def alphanumeric: Stream[Char] = Stream.continually(srand.nextPrintableChar()).filter(isAlphaNum)

  private def resetPassword[M[+_] : Monad : Web : MAuth : MEmail : MFlashMessage : Renderer](u: User) = {
    val p = alphanumeric take 12 mkString

    // The new password is emailed only when the update returns true.
    MAuth.updatePassword(u.username, p) >>= (handleResponse(_, u, p))
  }

  private def handleResponse[M[+_] : Monad : Web : MEmail : MFlashMessage : Renderer](succ: Boolean, u: User, p: String): M[Unit] = {
    if (succ) {
      sendForgotPasswordEmail(u, p) >>
        MFlashMessage.putFlashMessage("info", "An email has been sent to " + u.username + " with your new password.") >>
        Web.redirect("/login")
    } else {
      MFlashMessage.putFlashMessage("error", "Your password could not be updated. Contact Atlassian for assistance.") >> Web.redirect(url)
    }
  }

  private def sendForgotPasswordEmail[M[+_] : MEmail : Renderer](u: User, p: String) : M[Unit] = {
    def data(user: User, password: String) =
      toSoyData(
        "user" -> RepresentationFactory.userToRepresentor(user).summaryRepresentation(Some(Account(user, Set()))),
        "password" -> password
      )(SoyDataFormatter.DefaultSoyDataFormatter)

    MEmail.sendEmail(
      u.username,
      Some(u.displayName),
      Some("Your Atlassian Marketplace Account Information"),
      Some(Renderer.renderEmail[M]("forgotPassword").apply(data(u, p)))
    )
  }

  /**
   * The domain is matched in any letter case and gives None; any other address comes back
   * unchanged.
   */
  private def filterNonAtlassianEmail(s: String) = if (s.toLowerCase.endsWith("@atlassian.com")) None else Some(s)

  /**
   * Validate email
   *
   * - required
   * - not an Atlassian address
   * - belongs to a user
   */
  private def validateForgotPasswordEmail[M[+_] : Monad : Web : MUser] = {
    // These steps short-circuit inside EitherT, so a missing email skips the domain check, and the
    // user lookup runs only on an address that passed both checks.
    def u = for {
      e <- FieldValidation.toEitherT(FieldValidation.validateRequiredM("email", "Email Address"))
      _ <- FieldValidation.toEitherT(FieldValidation.validateRequiredAndM("email", "",
        "Atlassians can't use this password reset. Change it at my.atlassian.com.", filterNonAtlassianEmail))
      u1 <- FieldValidation.toEitherT(FieldValidation.getUserFromField(Some(e), "email", "Email Address"))
    } yield u1

    FieldValidation.fromEitherT(u)
  }

}
