/*
 * Reauthenticates users from a cookie holding "username:token". After a successful "FormAuth"
 * login with a "rememberme" parameter, afterAuthenticate issues a token and writes the cookie. On
 * later requests, isValid checks that the cookie exists and authenticate looks up the user, swaps
 * the token if valid, refreshes the cookie and loads group memberships into an Account.
 * beforeLogout removes the stored token and deletes the cookie.
 */
package com.atlassian.marketplace.auth

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import com.atlassian.marketplace.collectK
import com.atlassian.marketplace.model._
import org.scalatra._
import org.scalatra.auth._
import scalaz._
import scalaz.Scalaz._
import scalaz.effect.IO

object RememberMeStrategy {

  /**
   * Key used for Remember Me cookies
   */
  val COOKIE_KEY: String = "pac.auth.remember"

  /**
   * How long Remember Me cookies are kept for, in seconds.
   */
  private val oneWeek: Int = 60 * 60 * 24 * 7

  /**
   * A Scalatra auth strategy that uses the RememberMe[A] module to reauthenticate the user via a cookie.
   */
  // Scentry drives the control flow here, so each callback runs its own IO actions.
  def apply[A: RememberMe: Authentication: UserStore](ctx: A, kernel: ScalatraKernel with CookieSupport) =
    new ScentryStrategy[Account] {

    val app = kernel

    override def isValid(implicit request: HttpServletRequest): Boolean = kernel.cookies.get(COOKIE_KEY).isDefined

    override def afterAuthenticate(winningStrategy: String, acc: Account)(implicit request: HttpServletRequest, response: HttpServletResponse): Unit = {
      // Only form logins that ask for it get a token; other strategies or a missing "rememberme"
      // parameter leave cookies untouched.
      if (winningStrategy == "FormAuth" && app.params.get("rememberme").isDefined) {
        val u = app.params("username")
        (for {
          t <- RememberMe[A].newToken(u).run(ctx)
          cookie <- updateCookie(u, t)
        } yield ()).unsafePerformIO
      }
    }

    // Splits at the first colon, so "bob:ab:cd" gives ("bob", "ab:cd"), and a value with no colon
    // gives (value, "").
    def getCookie: Option[(String, String)] = kernel.cookies.get(COOKIE_KEY) map { ut =>
      (ut.takeWhile(_ /== ':'), ut.dropWhile(_ /== ':').drop(1))
    }

    def updateCookie(username: String, token: String): IO[Cookie] = IO {
      kernel.cookies.update(COOKIE_KEY, "%s:%s".format(username, token))(CookieOptions(path = "/", maxAge = oneWeek))
    }

    def deleteCookie: IO[Unit] = IO {
      kernel.cookies.delete(COOKIE_KEY)
    }

    override def authenticate()(implicit request: HttpServletRequest, response: HttpServletResponse): Option[Account] = {
      getCookie flatMap { ut =>
        val (un, t) = ut
        (for {
          u <- UserStore[A].findByUsername(un).run(ctx)
          // An invalid token deletes the cookie and yields none, so authentication fails and no
          // new cookie is written.
          nt <- RememberMe[A].replaceTokenIfValid(u.username, t).run(ctx) orElse OptionT(deleteCookie >| none)
          // Rewriting the cookie with the replacement token also restarts its one-week lifetime.
          cookie <- updateCookie(u.username, nt).liftM[OptionT]
          gs <- collectK(Authentication[A].findGroupMemberships(u.username)).run(ctx).liftM[OptionT]
        } yield {
          Account(u, gs.toSet)
        }).run.unsafePerformIO
      }
    }

    override def beforeLogout(acc: Account)(implicit request: HttpServletRequest, response: HttpServletResponse): Unit = {
      // sequence turns the optional action into an IO, so with no cookie nothing runs.
      getCookie.map { ut =>
        RememberMe[A].removeToken(ut._1, ut._2).run(ctx) >> deleteCookie
      }.sequence.map { _ =>
        ()
      }.unsafePerformIO
    }
  }
}
