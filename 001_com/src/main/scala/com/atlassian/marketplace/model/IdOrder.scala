package com.atlassian.marketplace.model

import com.atlassian.marketplace.Entity
import scalaz._, Scalaz._

/**
 * Allows Entity objects to be ordered (sorted) based on ID only.
 */
trait IdOrder[A] extends Order[A] with IdEqual[A] {
  implicit def A: Entity[A]
  /**
   * Sorts ascending by id, consistent with the inherited id-based equality.
   */
  override def order(a: A, b: A) = Order[Long].order(A.id(a), A.id(b))
}
