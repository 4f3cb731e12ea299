/*
 * The sort a VendorQuery uses when the caller names none.
 */
package com.atlassian.marketplace.model

case object DefaultVendorSort extends VQSort
