/*
 * Wraps AuthenticationSupport's redirect checks as Kleisli steps over IO that ignore the context,
 * so they compose with other Kleisli handlers; each check runs only when its IO is performed.
 */
package com.atlassian.marketplace.http

import com.atlassian.marketplace.auth.AuthenticationSupport
import org.scalatra.ScalatraServlet
import scalaz._
import scalaz.effect.IO

trait AuthenticatedScalatraServletFunctions[C] extends ScalatraServletFunctions[C] {
    this: ScalatraServlet with AuthenticationSupport[C] =>
  
  def redirectIfAuthenticatedK: Kleisli[IO, C, Unit] = Kleisli(_ => IO(redirectIfAuthenticated))

  def redirectIfNotAuthenticatedK: Kleisli[IO, C, Unit] = Kleisli(_ => IO(redirectIfNotAuthenticated))
}
