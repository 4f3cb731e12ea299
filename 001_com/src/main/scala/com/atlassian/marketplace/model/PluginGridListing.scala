/*
 * Immutable record of a plugin's id, key, name, optional icon and download count.
 */
package com.atlassian.marketplace.model

sealed case class PluginGridListing(
  _id: Plugin.Id,
  pluginKey: String,
  name: String,
  icon: Option[Image],
  downloadCount: Int
)
