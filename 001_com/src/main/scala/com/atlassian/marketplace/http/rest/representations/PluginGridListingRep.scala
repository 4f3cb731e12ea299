/*
 * Summarises a plugin for grid display with its key, name, download count and optional icon.
 */
package com.atlassian.marketplace.http.rest.representations

case class PluginGridListingRep(
  links: List[Link],
  pluginKey: String,
  name: String,
  downloadCount: Int,
  icon: Option[ImageRep]
) extends Representation
