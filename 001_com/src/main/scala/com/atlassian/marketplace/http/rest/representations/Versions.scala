/*
 * Bundles full version records with a count and three optional lists of version summaries, split
 * into draft, submitted and rejected.
 */
package com.atlassian.marketplace.http.rest.representations

case class Versions(
  versions: List[PluginVersionRep],
  count: Int,
  draftMarketplaceVersions: Option[List[PluginVersionSummaryRep]],
  submittedMarketplaceVersions: Option[List[PluginVersionSummaryRep]],
  rejectedMarketplaceVersions: Option[List[PluginVersionSummaryRep]]
) extends Representation
