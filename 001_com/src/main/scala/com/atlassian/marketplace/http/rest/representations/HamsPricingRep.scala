/*
 * Immutable REST representations for pricing: a pricing rep holds links, current and legacy item
 * lists and version bounds, each item carries an amount, unit count and license flags, and a
 * combined rep pairs app pricing with optional plugin pricing.
 */
package com.atlassian.marketplace.http.rest.representations

import java.util.Date

import com.atlassian.marketplace.http.Links

/**
 * The legacy item list and both version bounds default to empty, so callers with no legacy pricing
 * can omit them.
 */
sealed case class HamsPricingRep(
  links: Links,
  items: Iterable[HamsPricingItemRep],
  expertDiscountOptOut: Boolean,
  parent: Option[String],
  lastModified: Option[Date],
  legacyItems: Iterable[HamsPricingItemRep] = Nil,
  nonLegacyStartVersion: Option[String] = None,
  legacyMaxVersion: Option[String] = None
) extends Representation

sealed case class HamsPricingItemRep(
  id: Long,
  description: Option[String],
  unitDescription: Option[String],
  usdAmount: Float,
  unitCount: Int,
  enterprise: Boolean,
  starter: Boolean,
  legacy: Boolean,
  saleType: String,
  licenseType: String,
  legacyDisplay: Boolean = false
) extends Representation

/**
 * Plugin pricing may be absent, while app pricing is always required.
 */
sealed case class HamsApplicationAndPluginPricingRep(
  appPricing: HamsPricingRep,
  pluginPricing: Option[HamsPricingRep]
) extends Representation
