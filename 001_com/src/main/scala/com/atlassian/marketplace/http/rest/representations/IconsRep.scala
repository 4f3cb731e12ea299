/*
 * Groups two optional icon images, default_ and tiny, either of which may be absent.
 */
package com.atlassian.marketplace.http.rest.representations

case class IconsRep(
  default_ : Option[ImageRep],
  tiny: Option[ImageRep]
) extends Representation
