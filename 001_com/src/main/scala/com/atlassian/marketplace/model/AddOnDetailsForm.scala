/*
 * Holds the add-on details entered for a submission and renders them as readable text, one field
 * per line. The companion's Show reuses the overridden toString, which renders nested links,
 * images and optional values through their own Show instances.
 */
package com.atlassian.marketplace.model

import scalaz.Show

case class AddOnDetailsForm(name: String,
                            addOnKey: String,
                            summary: String,
                            description: String,
                            links: AddOnDetailsFormLinks = AddOnDetailsFormLinks(),
                            googleAnalyticsId: Option[String] = None,
                            categories: List[String] = Nil,
                            marketingLabels: List[String] = Nil,
                            images: AddOnImages = AddOnImages()) {
  import scalaz.std.list._
  import scalaz.std.option._
  import scalaz.std.string._
  import scalaz.syntax.show._

  /**
   * Built once on first use and then cached for this immutable instance; the four plain string
   * fields go in raw, and the rest go through shows.
   */
  override lazy val toString: String =
    "AddOnDetailsForm(\n  name = %s\n, addOnKey = %s\n, summary = %s\n, description = %s\n, links = %s\n, googleAnalyticsId = %s\n, categories = %s\n, marketingLabels = %s\n, images = %s\n)".format(
      name,
      addOnKey,
      summary,
      description,
      links.shows,
      googleAnalyticsId.shows,
      categories.shows,
      marketingLabels.shows,
      images.shows)
}

object AddOnDetailsForm {
  implicit lazy val AddOnDetailsFormShow: Show[AddOnDetailsForm] =
    Show.showFromToString
}
