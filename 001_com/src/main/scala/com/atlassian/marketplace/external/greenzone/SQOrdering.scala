/*
 * Pairs an SQSort with a direction; when asc is true, the order is ascending.
 */
package com.atlassian.marketplace.external.greenzone

case class SQOrdering(sort: SQSort, asc: Boolean)
