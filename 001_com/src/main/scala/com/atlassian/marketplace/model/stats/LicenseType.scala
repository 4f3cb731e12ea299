/*
 * Closed set of four license kinds, kept in a fixed order for iteration and rendered as plain
 * names by a scalaz Show.
 */
package com.atlassian.marketplace.model.stats

import com.novus.salat.annotations.raw.Salat

import com.atlassian.marketplace.shows
import scalaz.Show

@Salat
sealed abstract class LicenseType

object LicenseType {
  val values: Iterable[LicenseType] = List(
    Free,
    Paid,
    Unregistered,
    Timebomb
  )

  /**
   * The match covers every case object, so showing any LicenseType never fails.
   */
  implicit def LicenceTypeShow: Show[LicenseType] = shows {
    case Free ⇒ "Free"
    case Paid ⇒ "Paid"
    case Unregistered ⇒ "Unregistered"
    case Timebomb ⇒ "Timebomb"
  }
}

case object Free extends LicenseType

case object Paid extends LicenseType

case object Unregistered extends LicenseType

case object Timebomb extends LicenseType
