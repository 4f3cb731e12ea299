package com.atlassian.marketplace.model

import com.atlassian.marketplace.shows

import scalaz.{Equal, Show}

/** Describes the status of an Add-on version.
  */
@com.novus.salat.annotations.raw.Salat
sealed abstract class PluginVersionStatus

case object PluginVersionDraft extends PluginVersionStatus

case object PluginVersionPublished extends PluginVersionStatus

case object PluginVersionDeleted extends PluginVersionStatus

object PluginVersionStatus {
  /**
   * equalA uses ==, which is enough since every status is a case object.
   */
  implicit val PluginVersionStatusEqual: Equal[PluginVersionStatus] = Equal.equalA[PluginVersionStatus]
  /**
   * Each label, lowercased, is a string parse accepts, so parse recovers the status from its Show
   * text.
   */
  implicit def PluginVersionStatusShow: Show[PluginVersionStatus] = shows {
    case PluginVersionDraft => "Draft"
    case PluginVersionPublished => "Published"
    case PluginVersionDeleted => "Deleted"
  }

  /** The status values that may be set; PluginVersionDeleted is not among them.
    */
  def settableValues: Seq[PluginVersionStatus] = List(PluginVersionDraft, PluginVersionPublished)

  /** Converts from the string form of the status ("draft", "published", "deleted"), ignoring case, if valid.
    */
  def parse(s: String): Option[PluginVersionStatus] = s.toLowerCase match {
    case "draft" => Some(PluginVersionDraft)
    case "published" => Some(PluginVersionPublished)
    // Deleted parses even though settableValues leaves it out, so callers must check settability
    // separately.
    case "deleted" => Some(PluginVersionDeleted)
    case _ => None
  }
}
