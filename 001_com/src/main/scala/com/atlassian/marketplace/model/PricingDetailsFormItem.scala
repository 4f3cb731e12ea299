/*
 * Pairs a price item id with its amount in US dollars as a Float, printed via scalaz's numeric
 * Show instances.
 */
package com.atlassian.marketplace.model

import scalaz.Show

case class PricingDetailsFormItem(id: Long, usdAmount: Float) {
  import scalaz.std.anyVal._
  import scalaz.syntax.show._

  override lazy val toString: String =
    "PricingDetailsFormItem(id = %s, usdAmount = %s)".format(id.shows, usdAmount.shows)
}

object PricingDetailsFormItem {
  implicit lazy val PricingDetailsFormItemShow: Show[PricingDetailsFormItem] =
    Show.showFromToString
}
