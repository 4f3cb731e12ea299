/*
 * Immutable REST representations: each banner nests a required image and an optional carousel
 * image, and a collection wraps banners with links.
 */
package com.atlassian.marketplace
package http
package rest
package representations

sealed case class ImageRep(
  links: Links,
  width: Int,
  height: Int,
  altText: Option[String] = None
) extends Representation

sealed case class BannerRep(
  pluginKey: String,
  pluginName: String,
  image: ImageRep,
  carouselImage: Option[ImageRep],
  approved: String
) extends Representation

/**
 * The count is a stored field, not computed from banners.
 */
sealed case class BannerCollectionRep(
  links: Links,
  count: Long,
  banners: Iterable[BannerRep]
) extends Representation
