/*
 * Immutable user records for the REST layer, each a Representation: a short summary, a full
 * profile, a list of summaries and a review.
 */
package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.URI
import com.atlassian.marketplace.http.Links
import java.util.Date;

sealed case class UserSummaryRep(
  id: Long,
  links: Links,
  name: String,
  email: Option[String]
) extends Representation

/**
 * Unlike the summary, this adds login and name fields, plus nested review and vendor summaries.
 */
sealed case class UserRep(
  id: Long,
  links: Links,
  name: String,
  username: String,
  firstName: String,
  lastName: String,
  homepage: Option[URI],
  email: Option[String],
  reviews: Iterable[UserReviewRep],
  vendors: Iterable[VendorSummaryRep]
) extends Representation

sealed case class UserCollectionSummaryRep(
  links: Links,
  users: Iterable[UserSummaryRep]
) extends Representation

sealed case class UserReviewRep(
  plugin: PluginSummaryRep,
  links: Links,
  stars: Int,
  date: Date,
  review: Option[String]
) extends Representation
