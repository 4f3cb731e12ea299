/*
 * A pending add-on records that a user is waiting on a HAMS add-on, along with when the record was
 * made. The companion builds records once an id is known and provides the Versioned and Equal
 * instances that generic code uses to identify, re-version and compare them.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.external.hamlet.HamsAddOn
import com.atlassian.marketplace.Identify
import scalaz.Equal

/**
 * A HAMS add-on pending for a user.
 */
case class PendingHamsAddOn(
  _id: Long,
  addOn: HamsAddOn,
  user: User,
  creationDate: java.util.Date,
  _version: java.util.Date = ObjVersion()
)

object PendingHamsAddOn extends Identify[PendingHamsAddOn] {
  implicit lazy val PendingHamsAddOnVersioned: Versioned[PendingHamsAddOn] = new Versioned[PendingHamsAddOn] {
    def id(p: PendingHamsAddOn) = Id(p._id)
    def version(p: PendingHamsAddOn): java.util.Date = p._version
    // Re-versioning copies the record and leaves the id, add-on, user and creation date unchanged.
    def version(p: PendingHamsAddOn, newVer: java.util.Date): PendingHamsAddOn = p.copy(_version = newVer)
  }

  /**
   * The placeholder makes the whole constructor call the body of the returned function, so both
   * the creation date and the default version are read when the id is supplied, not when this is
   * called.
   */
  def apply(hamsAddOn: HamsAddOn, u: User): Long => PendingHamsAddOn =
    PendingHamsAddOn(_, hamsAddOn, u, new java.util.Date())

  /**
   * Equality is plain ==, so two records that differ only in version or creation date are unequal.
   */
  implicit lazy val PendingHamsAddOnEqual: Equal[PendingHamsAddOn] = Equal.equalA
}
