/*
 * A singleton SQSort that is selectable as the sort key of an SQOrdering.
 */
package com.atlassian.marketplace.external.greenzone

case object PriceSort extends SQSort
