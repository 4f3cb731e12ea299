/*
 * Pairs a plugin key with a probability, a count and an optional total-installs figure.
 */
package com.atlassian.marketplace.model

case class RecommendedPlugin(
  key: String,
  probability: Double,
  count: Int,
  totalInstalls: Option[Int]
)
