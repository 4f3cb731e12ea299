/*
 * Describes a sale search: a vendor, an optional date range and text, a license-type set (empty by
 * default) and a required ordering.
 */
package com.atlassian.marketplace.external.greenzone

import org.joda.time.DateTime

case class SaleQuery(vendor: String,
                     startDate: Option[DateTime],
                     endDate: Option[DateTime],
                     text: Option[String],
                     licenseTypes: Set[SQLicenseType] = Set(),
                     order: SQOrdering)
