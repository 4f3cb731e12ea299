/*
 * Pairs a plugin key and its install count with a list of recommended plugins.
 */
package com.atlassian.marketplace.model

sealed case class PluginRecommendations(
  pluginKey: String,
  installs: Int,
  recommendations: List[RecommendedPlugin]
)
