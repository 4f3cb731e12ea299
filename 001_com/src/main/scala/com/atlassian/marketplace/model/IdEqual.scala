package com.atlassian.marketplace.model

import com.atlassian.marketplace.Entity
import scalaz._, Scalaz._

/**
 * Allows Entity objects to be compared for equality based on ID only.
 */
trait IdEqual[A] extends Equal[A] {
  implicit def A: Entity[A]
  /**
   * Values with the same id are equal, whatever their other fields hold.
   */
  override def equal(a: A, b: A) = Equal[Long].equal(A.id(a), A.id(b))
}
