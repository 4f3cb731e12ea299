package com.atlassian.marketplace.auth

import com.atlassian.marketplace.model._
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}
import org.scalatra._
import org.scalatra.auth._
import scalaz._
import scalaz.Scalaz._
import scalaz.effect.IO

object FormAuthStrategy {

  /**
   * A Scalatra auth strategy that uses the Authentication[A] module to authenticate the user via a login form.
   */
  def apply[A: Authentication: UserStore](a: A, kernel: ScalatraKernel): ScentryStrategy[Account] =
    new ScentryStrategy[Account] {

    val app = kernel

    // Scentry reports this name to afterAuthenticate, where remember-me looks for "FormAuth".
    override def name = "FormAuth"

    private def username(implicit request: HttpServletRequest) = app.params.get("username")
    private def password(implicit request: HttpServletRequest) = app.params.get("password")

    // Scentry calls authenticate only when this holds, so both form fields must be present.
    override def isValid(implicit request: HttpServletRequest): Boolean = username.isDefined && password.isDefined

    def authenticate()(implicit request: HttpServletRequest, response: HttpServletResponse): Option[Account] = {
      (for {
        // A missing field ends in None before the authenticator runs.
        u <- OptionT(username.point[IO])
        p <- OptionT(password.point[IO])
        ac <- Authentication[A].authenticate(u, p)(a)(a)
      } yield {
        ac
      }).run.unsafePerformIO
    }
  }
}
