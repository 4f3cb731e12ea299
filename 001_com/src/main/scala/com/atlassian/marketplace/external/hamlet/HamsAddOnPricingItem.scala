package com.atlassian.marketplace.external.hamlet

import scalaz._, Scalaz._

/** Represents pricing information for an Add-On.
  * 
  * @constructor
  * @param id a numeric identifier for the Add-On
  * @param usdAmount the price in USD
  */
case class HamsAddOnPricingItem(id: Long, usdAmount: Float) {
  // constructor/extractor available in HamsAddOnPricingItem companion object

  override lazy val toString: String =
    "HamsAddOnPricingItem(id = %s, usdAmount = %s)".format(id.shows, usdAmount.shows)
  
}
object HamsAddOnPricingItem {

  /**
   * show is derived from toString, so it yields the overridden format above, e.g.
   * "HamsAddOnPricingItem(id = 7, usdAmount = 10.0)".
   */
  implicit lazy val HamsAddOnPricingItemShow: Show[HamsAddOnPricingItem] =
    Show.showFromToString
  
}
