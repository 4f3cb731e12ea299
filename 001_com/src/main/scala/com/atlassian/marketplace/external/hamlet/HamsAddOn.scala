/*
 * Holds one add-on record with its pricing items and optional last-modified date, and renders it
 * as multi-line text that the companion's Show instance reuses, so show and toString give
 * identical output.
 */
package com.atlassian.marketplace.external.hamlet

import com.atlassian.marketplace.DateShow

import java.util.Date
import scalaz.Show
import scalaz.std.anyVal._
import scalaz.std.option._
import scalaz.std.string._
import scalaz.std.list._
import scalaz.syntax.show._

/**
 * The toString is lazy and cached, which the immutable fields allow; the three plain strings go in
 * raw, while the numbers, options, boolean, pricing list and date go through Show.
 */
sealed case class HamsAddOn(
  key: String,
  name: String,
  parent: String,
  vendorId: Long,
  addOnId: Long,
  description: Option[String],
  expertDiscountOptOut: Boolean,
  pricing: List[HamsAddOnPricingItem],
  lastModified: Option[Date]
) {
  // Multi-line rendering, also used by the Show instance
  override lazy val toString =
    "HamsAddOn(\n  key = %s\n, name = %s\n, parent = %s\n, vendorId = %s\n, addOnId = %s\n, description = %s\n, expertDiscountOptOut = %s\n, pricing = %s\n, lastModified = %s\n)".format(
      key,
      name,
      parent,
      vendorId.shows,
      addOnId.shows,
      description.shows,
      expertDiscountOptOut.shows,
      pricing.shows,
      lastModified.shows
    )
}

object HamsAddOn {
  implicit lazy val HamsAddOnShow: Show[HamsAddOn] = Show.showFromToString
}
