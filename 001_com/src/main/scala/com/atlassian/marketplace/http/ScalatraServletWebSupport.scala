package com.atlassian.marketplace.http

import org.scalatra.ScalatraServlet
import scalaz.Kleisli
import scalaz.effect.IO

trait ScalatraServletWebSupport[C] extends ScalatraWebSupport[C] {
  this: ScalatraServletWebSupport[C] =>
  /**
   * Narrows the inherited kernel to a ScalatraServlet.
   */
  def kernel: ScalatraServlet

  implicit def ScalatraClientSession: MClientSession[({type L[A] = Kleisli[IO, C, A]})#L]
}
