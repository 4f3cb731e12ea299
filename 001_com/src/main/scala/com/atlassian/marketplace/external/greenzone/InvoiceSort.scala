/*
 * A singleton SQSort that an SQOrdering can hold as its sort key.
 */
package com.atlassian.marketplace.external.greenzone

case object InvoiceSort extends SQSort
