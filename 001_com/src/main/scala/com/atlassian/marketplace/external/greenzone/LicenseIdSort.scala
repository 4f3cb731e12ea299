/*
 * A singleton SQSort value, one of the sort keys available to SQOrdering.
 */
package com.atlassian.marketplace.external.greenzone

case object LicenseIdSort extends SQSort
