package com.atlassian.marketplace.model

import scalaz._, Scalaz._

/**
 * Allows Named objects to be compared for equality based on name only.
 */
trait NameEqual[A] extends Equal[A] {
  implicit def A: Named[A]
  /**
   * Names are compared exactly, so case and whitespace differences count.
   */
  override def equal(a: A, b: A) = Equal[String].equal(A.name(a), A.name(b))
}
