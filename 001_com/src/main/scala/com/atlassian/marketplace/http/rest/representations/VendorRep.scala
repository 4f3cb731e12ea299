/*
 * Immutable records for a vendor and its contact details; VendorRep nests AddressRep and
 * SupportOrganizationRep, and each type extends Representation.
 */
package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.http._

/**
 * Besides id, links and users, only name and email are required; the other contact fields are
 * Option values.
 */
sealed case class VendorRep(
  id: Long,
  links: Links,
  name: String,
  description: Option[String],
  logo: Option[ImageRep],
  icon: Option[ImageRep],
  address: Option[AddressRep],
  email: String,
  phone: Option[String],
  supportOrg: Option[SupportOrganizationRep],
  otherContactDetails: Option[String],
  users: Iterable[UserSummaryRep]
) extends Representation

sealed case class AddressRep(
  line1: String,
  line2: Option[String],
  city: Option[String],
  state: Option[String],
  postCode: Option[String],
  country: Option[String]
) extends Representation

sealed case class CountryRep(
  id: Long,
  isoCode: String,
  name: String,
  region: String
) extends Representation

/**
 * details is a Map, so each key holds at most one value.
 */
sealed case class SupportOrganizationRep(
  name: String,
  details: Map[String, String]
) extends Representation
