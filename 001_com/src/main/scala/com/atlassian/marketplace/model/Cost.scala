/*
 * Models plugin pricing as three case objects, with a Show giving display labels, a
 * case-insensitive parser and a map from short keys.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.shows
import scalaz.Show

abstract class Cost
object Cost {
  implicit def CostShow: Show[Cost] = shows {
    case Unpaid => "All Free"
    case Paid => "All Paid"
    case MarketplacePaid => "Paid via Atlassian"
  }

  /**
   * Accepts both the short keys and the Show labels, so parsing a shown Cost gives it back;
   * unknown text gives None.
   */
  def parse(s: String): Option[Cost] = s.toLowerCase match {
    case "free" | "all free" => Some(Unpaid)
    case "all paid" | "paid" => Some(Paid)
    case "marketplace" | "paid via atlassian" => Some(MarketplacePaid)
    case _ => None
  }

  val costs: Map[String, Cost] = Map(
    "free" -> Unpaid,
    "paid" -> Paid,
    "marketplace" -> MarketplacePaid
  )
}
