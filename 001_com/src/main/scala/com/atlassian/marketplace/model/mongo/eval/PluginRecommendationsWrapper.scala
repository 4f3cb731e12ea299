/*
 * Pairs a string id with plugin recommendations as one stored record.
 */
package com.atlassian.marketplace.model.mongo.eval

import com.atlassian.marketplace.model._

import scalaz._, Scalaz._

case class PluginRecommendationsWrapper(_id: String, value: PluginRecommendations)
