/*
 * Holds one sale as an immutable value, pairing license, pricing and discount figures with
 * SaleContact records for its contacts and joda-time dates for the sale and its start and end.
 */
package com.atlassian.marketplace.external.greenzone

import org.joda.time.LocalDate

/**
 * Only billContact and expertName may be absent; all other fields lack defaults.
 */
case class PluginSale(invoice: String,
                      date: LocalDate,
                      licenseId: String,
                      pluginName: String,
                      organisationName: String,
                      techContact: SaleContact,
                      billContact: Option[SaleContact],
                      country: String,
                      licenseSize: String,
                      licenseType: String,
                      saleType: String,
                      purchasePrice: Float,
                      vendorAmount: Float,
                      discount: Float,
                      expertName: Option[String],
                      startDate: LocalDate,
                      endDate: LocalDate)
