/*
 * Supplies the identity injection, so any F embeds into itself unchanged.
 */
package com.atlassian.marketplace.expr

import scalaz.Scalaz._

trait InjectionInstances {
  implicit def InjId[F[_]]: Injection[F, F] = new Injection[F, F] {
    def inj[A](fa: F[A]) = fa
  }
}
