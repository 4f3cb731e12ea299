/*
 * Defines a banner's approval state as a sealed family of three singletons, with scalaz Equal and
 * Show instances for comparing them and rendering them as display words.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.shows
import scalaz.{Equal, Show}

@com.novus.salat.annotations.raw.Salat
sealed abstract class BannerApproval
case object BannerPending extends BannerApproval
case object BannerApproved extends BannerApproval
case object BannerRejected extends BannerApproval

object BannerApproval {
  /**
   * Equality falls back to ==, which for case objects matches by identity.
   */
  implicit val BannerApproval: Equal[BannerApproval] = Equal.equalA
  implicit def BannerApprovalShow: Show[BannerApproval] = shows[BannerApproval] {
    case BannerPending => "Pending"
    case BannerApproved => "Approved"
    case BannerRejected => "Rejected"
  }
}
