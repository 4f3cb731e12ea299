/*
 * Serves a Scalatra site mounted under the API version path, whose route programs run as Kleisli
 * arrows reading the context C inside IO. It also exposes the context value and its connection and
 * authentication instances.
 */
package com.atlassian.marketplace.http.rest.resources

import bigtop.routes.scalatra.Site
import com.atlassian.marketplace.auth.{Authentication, AuthenticationSupport}
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.model.ConnectionManager
import scalaz.Kleisli
import scalaz.effect.IO

class RestRoot[C : Authentication : AuthenticationSupport : ConnectionManager](context: C)
  extends Site with ScalatraRestWebSupport[C] with ScalatraServletWebSupport[C] with ScalatraFunctions[C]
{
  /**
   * Routes resolve beneath the API version segments, with no extra context prefix.
   */
  final override val servletPath: List[String] = apiVersion
  final override val contextPath = Nil

  /**
   * The cast throws ClassCastException if the inherited kernel is not a ScalatraServlet.
   */
  override def kernel = super.kernel.asInstanceOf[org.scalatra.ScalatraServlet]
  /** The effect type of the routes' programs. */
  object request { type M[+A] = Kleisli[IO, C, A] }

  val ctx = context
  /**
   * Resolves the type-class instances for C once, so route code can use them without implicit
   * lookup.
   */
  val ConnectionM = ConnectionManager[C]
  val AuthN = Authentication[C]
  val AuthS = implicitly[AuthenticationSupport[C]]
}
