/*
 * A singleton SQLicenseType that can be included in the licenseTypes set of a SaleQuery.
 */
package com.atlassian.marketplace.external.greenzone

case object CommercialLicenseType extends SQLicenseType
