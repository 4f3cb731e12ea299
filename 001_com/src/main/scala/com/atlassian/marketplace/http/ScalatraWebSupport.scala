/*
 * Declares what a Scalatra-backed web layer must provide: a connection manager for the context
 * type C, the context itself, the kernel and a Web instance over Kleisli[IO, C, _].
 */
package com.atlassian.marketplace.http

import com.atlassian.marketplace.model.ConnectionManager
import org.scalatra.ScalatraKernel
import scalaz.Kleisli
import scalaz.effect.IO

trait ScalatraWebSupport[C] {
  this: ScalatraWebSupport[C] =>

  implicit def ConnectionM: ConnectionManager[C]

  def ctx: C
  def kernel: ScalatraKernel

  implicit def ScalatraWeb: Web[({type L[A] = Kleisli[IO, C, A]})#L]
}
