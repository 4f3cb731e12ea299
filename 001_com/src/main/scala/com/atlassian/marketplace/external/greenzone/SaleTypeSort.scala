/*
 * A singleton SQSort option that SQOrdering can carry as its sort key.
 */
package com.atlassian.marketplace.external.greenzone

case object SaleTypeSort extends SQSort
