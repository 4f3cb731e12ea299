/*
 * A singleton SQSort case that SQOrdering can hold, along with a direction.
 */
package com.atlassian.marketplace.external.greenzone

case object LicenseSizeSort extends SQSort
