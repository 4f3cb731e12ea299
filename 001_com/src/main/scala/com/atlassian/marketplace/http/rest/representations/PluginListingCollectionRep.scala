/*
 * Wraps a sequence of minimal PluginListingRep entries with links for the collection as a whole.
 */
package com.atlassian.marketplace.http.rest.representations

case class PluginListingCollectionRep(links: List[Link], plugins: Seq[PluginListingRep]) extends Representation
