/*
 * Case classes holding vendor summary fields, and a collection of summaries carrying its own
 * links.
 */
package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.http._

/** Summary information about a vendor. */
sealed case class VendorSummaryRep(
  links: Links,
  id: Long,
  name: String,
  email: String
)  extends Representation

sealed case class VendorSummaryCollectionRep(
  links: Links,
  vendors: Iterable[VendorSummaryRep]
) extends Representation
