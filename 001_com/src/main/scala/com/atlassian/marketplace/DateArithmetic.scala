package com.atlassian.marketplace

import scalaz._
import Scalaz._
import org.scala_tools.time.Imports._

/**
 * Convenience methods for rounding out the DateTime library and allowing for easy manipulation
 * of DateTime objects in the context of week and month scopes.
 */
object DateArithmetic {

  sealed trait DateUnit
  case object Month extends DateUnit
  case object Week extends DateUnit

  /**
   * Sets the time of the DateTime to midnight.
   *
   * @param time The DateTime to be modified (the DateTime is immutable so a new instance is returned)
   * @return The modified DateTime
   */
  def setToMidnight(time: DateTime): DateTime =
    // Relabels the zone as UTC but keeps the local fields, so the instant moves: 23:30 at +10:00
    // stays 23:30 UTC, on the same calendar day.
    time.withZoneRetainFields(DateTimeZone.UTC).
    withTime(0, 0, 0, 0)

  /**
   * Retrieves the midnight DateTime representing the start of a month.
   *
   * @param time The DateTime
   * @return The DateTime representing the start of the month for the specified DateTime
   */
  def monthStartDate(time: DateTime): DateTime = {
    setToMidnight(time).
      withDayOfMonth(1)
  }

  /**
   * Retrieves the midnight DateTime representing the start of a week (following ISO 8601, this is Monday).
   *
   * @param time The DateTime
   * @return The DateTime representing the start of the week for the specified DateTime
   */
  def weekStartDate(time: DateTime): DateTime = {
    // Moves back within the ISO week, so the Monday may fall in the previous month or year.
    setToMidnight(time).
      withDayOfWeek(1)
  }

  /**
   * Renders each unit as a lowercase word.
   */
  implicit def DateUnitShow: Show[DateUnit] = shows {
    case Month => "month"
    case Week  => "week"
  }
}
