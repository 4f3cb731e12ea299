package com.atlassian.marketplace.external.hamlet

import java.util.Date

/**
 * Record format for a HAMS license import.
 */
sealed case class HamsLicenseImport(
  /* the identifier for this import */
  id: String,
  firstName: String,
  lastName: String,
  email: String,
  organisationName: String,
  /* address fields are not always available */
  address1: Option[String],
  address2: Option[String],
  city: Option[String],
  state: Option[String],
  postcode: Option[String],
  isoCountryCode: String,
  startDate: Date,
  endDate: Date,
  licenseType: String,
  users: Int,
  enterprise: Option[Boolean],
  expertEmail: Option[String]
)

/**
 * The status defaults to 200, so a result built from only its data reads as a success unless
 * another status is passed.
 */
sealed case class HamsLicenseImportResult(
  status: Int = 200,
  data: HamsLicenseImportResultData
)

/**
 * None of these fields is optional, so every result needs an id, sen and license key.
 */
sealed case class HamsLicenseImportResultData(
  id: String,
  sen: String,
  /* the license itself */
  licenseKey: String
)
