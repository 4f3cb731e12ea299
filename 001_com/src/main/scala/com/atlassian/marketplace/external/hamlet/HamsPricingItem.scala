package com.atlassian.marketplace.external.hamlet

/** An individual licensing option for an Add-On.
  * 
  * @constructor
  * @param id a numeric identifier for the price
  * @param description a textual description of the price point (optional)
  * @param usdAmount the price in USD
  * @param unitCount the number of users or hosts applying to this price option
  * @param enterprise indicates whether the price is for an EAC version license
  * @param starter indicates whether the price is for a Starter version license
  * @param saleType the sale type
  * @param licenseType the license type
  */
case class HamsPricingItem(
  id: Long,
  description: Option[String],
  unitDescription: Option[String],
  usdAmount: Float,
  unitCount: Int,
  enterprise: Boolean,
  starter: Boolean,
  saleType: String,
  licenseType: String) {
  // constructor/extractor available in HamsPricingItem companion object
  
}
