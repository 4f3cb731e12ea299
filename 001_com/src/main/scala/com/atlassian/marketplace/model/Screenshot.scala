/*
 * Screenshot with a main image and optional carousel image, rendered as text through scalaz Show.
 */
package com.atlassian.marketplace.model

import scalaz._
import Scalaz._

sealed case class Screenshot(name: String,
                             image: Image,
                             carouselImage: Option[Image]) {
  /**
   * Computed once on first use; relies on an implicit Show for Image, which also covers the
   * Option.
   */
  override lazy val toString =
    "Screenshot(\n  name = %s\n, image = %s\n, carouselImage = %s\n)".format(name, image.shows, carouselImage.shows)
}

object Screenshot {
  /**
   * Reuses the multi-line toString above.
   */
  implicit lazy val ScreenshotShow: Show[Screenshot] = Show.showFromToString
}
