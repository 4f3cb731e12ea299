package com.atlassian.marketplace.model

import scalaz.{Equal, Show}
import scalaz.Scalaz._

/**
 * The branding banner for a plugin listing.
 *
 * @param image the main large banner image
 * @param approved the approval state of this banner
 * @param carouselImage an optional alternate image that is selected from to display a rotating
 *   group of featured listings
 */
case class PluginBanner (
  image: Image,
  approved: BannerApproval,
  carouselImage: Option[Image]
) {
  /**
   * Built once on first use and then reused, which works because none of the three fields can
   * change.
   */
  override lazy val toString = "PluginBanner(\n  image = %s\n, approved = %s\n, carouselImage = %s\n)".format(image.shows, approved.shows, carouselImage.shows)
}

object PluginBanner {
  /**
   * Equality is plain case-class ==, so all three fields must match.
   */
  implicit val PluginBannerEqual = Equal.equalA[PluginBanner]
  implicit lazy val PluginBannerShow = Show.showFromToString[PluginBanner]
  
  val carouselWidth = 560
  val carouselHeight = 274
}
