/*
 * Vendor search criteria, with the default sort and no search text unless given.
 */
package com.atlassian.marketplace.model

case class VendorQuery(sort: VQSort = DefaultVendorSort, search: Option[String] = None)
