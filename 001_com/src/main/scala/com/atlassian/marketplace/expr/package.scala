/*
 * Defines an injection alias, the HTTP client result type and a recursive fold over Free programs.
 */
package com.atlassian.marketplace

import scalaz._
import scalaz.Scalaz._

package object expr {
  type :<:[F[_], G[_]] = Injection[F, G]

  type HttpcResult = Validation[HttpcConnError, HttpcResponse]

  /**
   * A fold for Free.
   */
  def foldExpr[F[+_], A, B](e: Free[F, A])(pure: A => B, imp: F[B] => B)(implicit F: Functor[F]): B =
    // resume gives either a suspended step, whose nested programs are folded first and then
    // combined by imp, or a finished value, which goes to pure.
    e.resume.fold(a => imp(F.map(a)(foldExpr(_)(pure, imp))), pure)
}
