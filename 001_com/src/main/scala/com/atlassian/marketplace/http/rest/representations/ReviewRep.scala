/*
 * Immutable review data: ReviewRep holds one review with optional author, text, response and flag
 * states, ReviewCollectionRep groups reviews under links, and ReviewResponseRep holds a reply
 * attached to a review.
 */
package com.atlassian.marketplace.http.rest.representations

import java.util.Date

import com.atlassian.marketplace.http.Links

/**
 * Sealed, so it cannot be subclassed outside this file.
 */
sealed case class ReviewRep(links: Links,
  pluginName: String,
  author: Option[UserSummaryRep],
  stars: Int,
  date: Date,
  review: Option[String],
  response: Option[ReviewResponseRep],
  flaggedByAkismet: Option[Boolean],
  flagged: Option[Boolean],
  flaggedByUser: Option[Boolean],
  flags: Seq[UserSummaryRep]) extends Representation

sealed case class ReviewCollectionRep(links: Links, reviews: Iterable[ReviewRep])
  extends Representation

sealed case class ReviewResponseRep(links: Links, response: String, isPublic: Boolean) extends Representation
