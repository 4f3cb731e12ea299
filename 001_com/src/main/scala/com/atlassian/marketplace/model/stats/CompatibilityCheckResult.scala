/*
 * Defines the compatibility result type, marked for Salat, and a Show that maps its four case
 * objects to the upper-case codes written to the log, such as COMPATIBLE or UNKNOWN.
 */
package com.atlassian.marketplace.model.stats

import com.atlassian.marketplace.shows

import scalaz._
import Scalaz._

import scala.language.existentials

@com.novus.salat.annotations.raw.Salat
abstract class CompatibilityCheckResult

object CompatibilityCheckResult {
  implicit val CompatibilityCheckResultShow: Show[CompatibilityCheckResult] = shows[CompatibilityCheckResult] {
    case Compatible => "COMPATIBLE"
    case Upgradable => "UPGRADABLE"
    case NotCompatible => "NOT_COMPATIBLE"
    case UnknownCompatibility => "UNKNOWN"
  }
}
