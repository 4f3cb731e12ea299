/*
 * Summary form of a vendor, built by Vendor.toVendorListing from its ID, name and
 * last-modification date.
 */
package com.atlassian.marketplace.model

import java.util.Date

import scalaz._
import scalaz.Id._

case class VendorListing (
  _id: Vendor.Id,
  name: String,
  lastModified: Option[Date] = None
)

object VendorListing {
  /**
   * Uses the case class's structural equals, so two listings are equal only when all three fields
   * match.
   */
  implicit lazy val VendorListingEqual: Equal[VendorListing] = Equal.equalA[VendorListing]
}
