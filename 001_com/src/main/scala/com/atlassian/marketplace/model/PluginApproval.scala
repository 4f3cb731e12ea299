package com.atlassian.marketplace.model

import com.atlassian.marketplace.shows
import scalaz.{Equal, Show}
import scalaz.Scalaz._

@com.novus.salat.annotations.raw.Salat
sealed abstract class PluginApproval {
  /**
   * Parameters are by-name, so only the branch matching this value is evaluated.
   */
  @inline def fold[Z](draft: => Z,
    submitted: => Z,
    approved: => Z,
    rejected: Option[String] => Z): Z =
      this match {
        case PluginDraft => draft
        case PluginSubmitted => submitted
        case PluginApproved => approved
        case PluginRejected(reason) => rejected(reason)
      }
  /** Returns the rejection reason if applicable, otherwise none. */
  def rejReasonOrNone: Option[String] = fold(none, none, none, identity)

  /**
   * Returns true if this value represents the rejected state, false otherwise.
   *
   * This is different from pattern matching because it does not expose the reason string.
   */
  def isRejected: Boolean = fold(false, false, false, _ => true)
}

case object PluginDraft extends PluginApproval
case object PluginSubmitted extends PluginApproval
case object PluginApproved extends PluginApproval

object PluginApproval {
  /**
   * Relies on universal == equality of the values.
   */
  implicit val PluginApprovalEqual: Equal[PluginApproval] = Equal.equalA[PluginApproval]

  /**
   * The rejection reason is left out, so every rejected value shows as plain "Rejected".
   */
  implicit def PluginApprovalShow: Show[PluginApproval] = shows(_.fold(
    draft     = "Draft",
    submitted = "Submitted",
    approved  = "Approved",
    rejected  = _ => "Rejected"
  ))

  def isRejected(pa: PluginApproval): Boolean = pa.isRejected
}

/**
 * reason is optional, so consumers must handle a rejection whose reason is None.
 */
sealed case class PluginRejected(reason: Option[String]) extends PluginApproval
