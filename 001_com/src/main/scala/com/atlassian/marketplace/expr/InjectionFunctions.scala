/*
 * Implicitly lifts a G operation holding Free continuations into one suspended Free step over F.
 */
package com.atlassian.marketplace.expr

import scalaz._
import scalaz.Scalaz._

trait InjectionFunctions {
  implicit def inject[G[_], F[+_], A]
    (g: G[Free[F, A]])
    (implicit FG: Injection[G, F], F: Functor[F]): Free[F, A] =
    Free.Suspend(FG.inj(g))
}
