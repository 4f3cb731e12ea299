/*
 * Describes a named label with links, an optional image, an ordering number and a display flag.
 */
package com.atlassian.marketplace.http.rest.representations

case class MarketingLabelRep(
  links: List[Link],
  name: String,
  description: String,
  image: Option[ImageRep],
  order: Int,
  display: Boolean
) extends Representation
