/*
 * Pairs one application summary with a list of plugin grid listings.
 */
package com.atlassian.marketplace.http.rest.representations

case class ApplicationGridRep(
  application: ApplicationSummaryRep,
  plugins: List[PluginGridListingRep]
) extends Representation
