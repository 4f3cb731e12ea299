package com.atlassian.marketplace.model

import scalaz._, Scalaz._

/**
 * Allows Named objects to be ordered (sorted) based on name only.
 */
trait NameOrder[A] extends Order[A] with NameEqual[A] {
  implicit def A: Named[A]
  /**
   * Uses String ordering, so uppercase letters sort before lowercase ones.
   */
  override def order(a: A, b: A) = Order[String].order(A.name(a), A.name(b))
}
