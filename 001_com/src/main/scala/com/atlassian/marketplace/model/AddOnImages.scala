/*
 * Holds an add-on's optional banner, logo and icon images; the cached toString shows each through
 * Image's Show instance, and the companion's Show reuses that string.
 */
package com.atlassian.marketplace.model

import scalaz.Show

case class AddOnImages(banner: Option[Image] = None,
                       logo: Option[Image] = None,
                       icon: Option[Image] = None) {
  import Image._
  import scalaz.std.option._
  import scalaz.syntax.show._

  override lazy val toString: String =
    "AddOnImages(\n  banner = %s\n, logo = %s\n, icon = %s\n)".format(banner.shows, logo.shows, icon.shows)
}

object AddOnImages {
  implicit lazy val AddOnImagesShow: Show[AddOnImages] =
    Show.showFromToString
}
