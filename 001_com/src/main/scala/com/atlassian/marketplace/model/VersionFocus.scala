/*
 * Models the nine kinds of change a version can focus on, with a text parser and a display label
 * for each kind. Each Show label, once lowercased, is exactly one of the strings parse accepts.
 * values lists all nine kinds in the same order as the match arms.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.shows
import scalaz._
import Scalaz._

@com.novus.salat.annotations.raw.Salat
sealed abstract class VersionFocus
case object InitialRelease extends VersionFocus
case object Documentation extends VersionFocus
case object CodeCleanup extends VersionFocus
case object MinorFeatureEnhancements extends VersionFocus
case object MajorFeatureEnhancements extends VersionFocus
case object MinorBugFixes extends VersionFocus
case object MajorBugFixes extends VersionFocus
case object MinorSecurityFixes extends VersionFocus
case object MajorSecurityFixes extends VersionFocus

object VersionFocus {
  /**
   * The input is lowercased before matching, so "Minor Bug Fixes" and "minor bug fixes" both give
   * MinorBugFixes.some. Blank or unknown text gives None rather than throwing an error.
   */
  def parse(s: String): Option[VersionFocus] =
    s.toLowerCase match {
      case "initial release"            ⇒ InitialRelease.some
      case "documentation"              ⇒ Documentation.some
      case "code cleanup"               ⇒ CodeCleanup.some
      case "minor feature enhancements" ⇒ MinorFeatureEnhancements.some
      case "major feature enhancements" ⇒ MajorFeatureEnhancements.some
      case "minor bug fixes"            ⇒ MinorBugFixes.some
      case "major bug fixes"            ⇒ MajorBugFixes.some
      case "minor security fixes"       ⇒ MinorSecurityFixes.some
      case "major security fixes"       ⇒ MajorSecurityFixes.some
      case _                            ⇒ None
    }

  implicit def VersionFocusShow: Show[VersionFocus] = shows {
    case InitialRelease           ⇒ "Initial release"
    case Documentation            ⇒ "Documentation"
    case CodeCleanup              ⇒ "Code cleanup"
    case MinorFeatureEnhancements ⇒ "Minor feature enhancements"
    case MajorFeatureEnhancements ⇒ "Major feature enhancements"
    case MinorBugFixes            ⇒ "Minor bug fixes"
    case MajorBugFixes            ⇒ "Major bug fixes"
    case MinorSecurityFixes       ⇒ "Minor security fixes"
    case MajorSecurityFixes       ⇒ "Major security fixes"
  }

  /**
   * A new case object needs its own entry here, in parse and in VersionFocusShow, because nothing
   * in this object checks these three lists against each other.
   */
  def values: Seq[VersionFocus] = List(InitialRelease, Documentation,
    CodeCleanup, MinorFeatureEnhancements, MajorFeatureEnhancements,
    MinorBugFixes, MajorBugFixes, MinorSecurityFixes, MajorSecurityFixes)
}
