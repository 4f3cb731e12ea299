/*
 * A singleton SQLicenseType that can go in the licenseTypes filter of a SaleQuery.
 */
package com.atlassian.marketplace.external.greenzone

case object AcademicLicenseType extends SQLicenseType
