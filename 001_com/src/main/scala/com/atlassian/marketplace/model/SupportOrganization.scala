package com.atlassian.marketplace.model

import scalaz.Id._
import scalaz.Scalaz._

case class SupportOrganization(
  name: String,
  /** A collection of labels and comments used for communication with the vendor. */
  details: List[SupportDetail]
) {
  /** Returns a support detail whose label matches the given string, or None if there is no match. */
  def detailsForLabel(label: String): Option[SupportDetail] =
    // Exact, case-sensitive match; with duplicate labels the first in list order wins.
    details.filter(_.label === label).headOption
}
