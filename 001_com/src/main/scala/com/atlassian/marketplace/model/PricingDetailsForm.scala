/*
 * Holds the chosen price items and the expert-discount opt-out flag; its cached toString shows
 * both, and the companion's Show reuses that string.
 */
package com.atlassian.marketplace.model

import scalaz.Show

case class PricingDetailsForm(pricing: List[PricingDetailsFormItem], expertDiscountOptOut: Boolean) {
  import scalaz.std.anyVal._
  import scalaz.std.list._
  import scalaz.syntax.show._

  override lazy val toString: String =
    "PricingDetailsForm(\n  pricing = %s\n, expertDiscountOptOut = %s\n)".format(
      pricing.shows,
      expertDiscountOptOut.shows)
}

object PricingDetailsForm {
  implicit lazy val PricingDetailsFormShow: Show[PricingDetailsForm] =
    Show.showFromToString
}
