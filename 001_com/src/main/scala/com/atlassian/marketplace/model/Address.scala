/*
 * Holds a postal address where only the first line is required.
 */
package com.atlassian.marketplace.model

sealed case class Address(
  line1: String,
  line2: Option[String],
  city: Option[String],
  state: Option[String],
  postCode: Option[String],
  country: Option[String]
)

object Address extends AddressLenses
