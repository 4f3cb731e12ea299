/*
 * A singleton SQSort value that SQOrdering pairs with an ascending flag.
 */
package com.atlassian.marketplace.external.greenzone

case object DateSort extends SQSort
