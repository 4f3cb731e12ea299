/*
 * Immutable case classes hold one sale, a list of sales with its links, and the contact details of
 * a sale.
 */
package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.http._

import org.joda.time.LocalDate

/**
 * Billing contact and expert name may be absent, but a technical contact is required; both money
 * amounts are Float values.
 */
sealed case class SaleRep(
  invoice: String,
  date: LocalDate,
  licenseId: String,
  pluginName: String,
  organisationName: String,
  technicalContact: SaleContactRep,
  billingContact: Option[SaleContactRep],
  country: String,
  licenseSize: String,
  licenseType: String,
  saleType: String,
  purchasePrice: Float,
  vendorAmount: Float,
  expertName: Option[String],
  maintenanceStartDate: LocalDate,
  maintenanceEndDate: LocalDate) extends Representation

sealed case class SaleCollectionRep(
  links: Links,
  sales: List[SaleRep]) extends Representation

/**
 * Unlike the two classes above, it does not extend Representation.
 */
sealed case class SaleContactRep(email: String, name: String)
