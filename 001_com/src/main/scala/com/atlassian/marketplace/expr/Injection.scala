package com.atlassian.marketplace.expr

import scalaz.Scalaz._

/**
 * An injection from F to G, that is a way to treat any instance of F[A] as a G[A].
 */
trait Injection[F[_], G[_]] {
  /**
   * The result type A must pass through unchanged.
   */
  def inj[A](fa: F[A]): G[A]
}

/**
 * Utilities for building and using compositions of operations with Injection.
 */
object Injection extends InjectionInstances with InjectionFunctions
