/*
 * Authenticates requests for a Scalatra servlet through Scentry, using form login and remember-me
 * strategies bound to the shared `ctx`. The session stores only the user id, and each request
 * rebuilds the `Account` from the user store and group memberships.
 */
package com.atlassian.marketplace.auth

import com.atlassian.marketplace.model.{User, UserStore}
import com.atlassian.marketplace.collectK
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}
import org.scalatra.{CookieSupport, ScalatraKernel}
import org.scalatra.auth.strategy.BasicAuthSupport
import org.scalatra.auth.{ScentryConfig, ScentrySupport}
import scalaz.OptionT
import scalaz.Scalaz._

trait AuthenticationSupport[A] extends ScentrySupport[Account] with CookieSupport with BasicAuthSupport[Account] { self: ScalatraKernel =>
  type ScentryConfiguration = ScentryConfig
  implicit def AuthN: Authentication[A]
  implicit def UserS: UserStore[A]
  implicit def RememberM: RememberMe[A]

  def ctx: A

  override def userOption(implicit request: HttpServletRequest): Option[Account] = super.userOption

  override def authenticate()(implicit request: HttpServletRequest = this.request, response: HttpServletResponse = this.response): Option[Account] = super.authenticate()

  /**
   * Uses the account already restored from the session; only when there is none does it run the
   * registered strategies.
   */
  def account: Option[Account] = userOption.some(u => some(u)).none(scentry.authenticate())

  val realm = "Atlassian Marketplace"

  def redirectIfAuthenticated {
    if (isAuthenticated) redirect(scentryConfig.returnTo)
  }
  
  def redirectIfNotAuthenticated {
    // Passes the current path as `redirect` so that login can send the user back to it.
    if (!isAuthenticated) redirect(scentryConfig.login + "?redirect=" + this.requestPath)
  }

  override protected def registerAuthStrategies = {
    scentry.register("FormAuth", _ => FormAuthStrategy(ctx, this))
    scentry.register("RememberMe", _ => RememberMeStrategy(ctx, this))
  }

  /**
   * Fallback account with id 0 and no groups.
   */
  def anonymous = Account(User(User.Id(0), "anonymous", "", "Anonymous", "User", "Anonymous"), Set())

  // the session holds the user id; unknown users fall back to the anonymous account
  override protected def fromSession: PartialFunction[String, Account] = { case id: String =>
    (for {
      u <- UserS.find(User.Id(id.toLong)).run(ctx)
      // Group lookup is by username, and it is lifted into `OptionT` so it cannot turn a found
      // user into `None`.
      gs <- collectK(AuthN.findGroupMemberships(u.username)).liftMK[OptionT].run(ctx)
    } yield Account(u, gs.toSet)).getOrElse(anonymous).unsafePerformIO()
  }

  /**
   * Stores the id as a decimal string, which `fromSession` turns back into a number with `toLong`.
   */
  override protected def toSession: PartialFunction[Account, String] = { case account: Account => account.user._id.toString }
}
