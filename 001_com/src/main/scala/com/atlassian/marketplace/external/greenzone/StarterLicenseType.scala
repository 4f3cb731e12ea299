/*
 * A singleton SQLicenseType that can be placed in the licenseTypes set of a SaleQuery.
 */
package com.atlassian.marketplace.external.greenzone

case object StarterLicenseType extends SQLicenseType
