/*
 * Nested immutable result types: one plugin key's recommendations, each holding a plugin summary,
 * probabilities and a count.
 */
package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.http.Links

/**
 * A probability tied to one given plugin key.
 */
sealed case class ConditionalProbability(
  givenPluginKey: String,
  probability: Double
) extends Representation

sealed case class RecommendedPluginRep(
  plugin: PluginSummaryRep,
  overallPluginProbability: Double,
  conditionalProbabilities: List[ConditionalProbability],
  count: Int
) extends Representation

/**
 * Sealed, so no subclass can exist outside this file.
 */
sealed case class PluginRecommendationsRep(
  links: Links,
  pluginKey: String,
  overallPluginProbability: Double,
  recommendations: List[RecommendedPluginRep]
) extends Representation
