/*
 * Models a closed choice of three auto-update options. It pairs them with an equality instance, a
 * display label for each option, a parser back from those labels, and a list of every option in a
 * fixed order.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.shows
import scalaz._

@com.novus.salat.annotations.raw.Salat
sealed abstract class AutoUpdateStrategy
case object AutoUpdateNever extends AutoUpdateStrategy
case object AutoUpdateAtlassiansOnly extends AutoUpdateStrategy
case object AutoUpdateAlways extends AutoUpdateStrategy

object AutoUpdateStrategy {
  implicit val AutoUpdateStrategyEqual: Equal[AutoUpdateStrategy] = Equal.equalA
  implicit def AutoUpdateStrategyShow: Show[AutoUpdateStrategy] = shows {
    case AutoUpdateNever         ⇒ "Never"
    case AutoUpdateAtlassiansOnly ⇒ "For Atlassians Only"
    case AutoUpdateAlways        ⇒ "For All Customers"
  }
  /**
   * Matching is done on the lowercased input, so "FOR ALL CUSTOMERS" gives Some(AutoUpdateAlways).
   * Extra spaces or any other text give None.
   */
  def parse(s: String): Option[AutoUpdateStrategy] =
    s.toLowerCase match {
      case "never"              ⇒ Some(AutoUpdateNever)
      case "for atlassians only" ⇒ Some(AutoUpdateAtlassiansOnly)
      case "for all customers"  ⇒ Some(AutoUpdateAlways)
      case _                    ⇒ None
    }
  def values: List[AutoUpdateStrategy] = List(
    AutoUpdateNever, AutoUpdateAtlassiansOnly, AutoUpdateAlways
  )
}
