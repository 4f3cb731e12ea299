/*
 * A singleton SQSort used as the sort field in an SQOrdering.
 */
package com.atlassian.marketplace.external.greenzone

case object LicenseTypeSort extends SQSort
