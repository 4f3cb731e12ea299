/*
 * Defines the three ways a listing is offered, each with a display label, a tooltip, and a parse
 * from that label.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.shows

import scalaz.{Equal, Show}

/** Defines how a listing is available through Marketplace.
  */
@com.novus.salat.annotations.raw.Salat
sealed abstract class MarketplaceType

case object Free extends MarketplaceType

case object OffMarket extends MarketplaceType

object MarketplaceType {
  implicit val MarketplaceTypeEqual: Equal[MarketplaceType] = Equal.equalA[MarketplaceType]
  /**
   * The labels here must stay in step with parse, which reads them back.
   */
  implicit def MarketplaceTypeShow[A <: MarketplaceType]: Show[A] = shows {
    case Free => "Free"
    case OffMarket => "Paid via Vendor"
    case Marketplace => "Paid via Atlassian"
  }

  /**
   * Matching is case-insensitive, so "PAID VIA VENDOR" gives Some(OffMarket); any other text gives
   * None.
   */
  def parse(s: String): Option[MarketplaceType] = s.toLowerCase match {
    case "free" => Some(Free)
    case "paid via vendor" => Some(OffMarket)
    case "paid via atlassian" => Some(Marketplace)
    case _ => None
  }

  def tooltip(mType: MarketplaceType): String = mType match {
    case Marketplace => "You can download, evaluate, and purchase the add-on through Atlassian using your MyAtlassian account."
    case OffMarket => "You must go through the vendor's website to evaluate or purchase the add-on."
    case Free => ""
  }

  /**
   * A new case object must also be added here, in the Show, in parse and in tooltip.
   */
  def values: List[MarketplaceType] = List(Free, OffMarket, Marketplace)
}

case object Marketplace extends MarketplaceType
