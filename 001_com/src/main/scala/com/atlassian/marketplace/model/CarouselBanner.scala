/*
 * Pairs a plugin listing with a banner and gives the pair plain value equality.
 */
package com.atlassian.marketplace.model

import scalaz._

sealed case class CarouselBanner(
  pluginListing: PluginListing,
  banner: PluginBanner
)

object CarouselBanner {
  import scalaz.Scalaz._

  implicit lazy val CarouselBannerEqual: Equal[CarouselBanner] = Equal.equalA[CarouselBanner]
}
