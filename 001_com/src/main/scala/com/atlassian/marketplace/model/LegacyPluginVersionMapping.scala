/*
 * Immutable record tying a version id to its plugin id and build number.
 */
package com.atlassian.marketplace.model

sealed case class LegacyPluginVersionMapping(
  versionId: Long,
  pluginId: Plugin.Id,
  buildNum: Plugin.BuildNumber
)
