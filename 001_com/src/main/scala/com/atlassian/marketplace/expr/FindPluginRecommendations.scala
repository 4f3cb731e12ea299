package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // The result is optional, so a key may yield None instead of recommendations.
  case class FindPluginRecommendations[A](k: String, f: Option[PluginRecommendations] => A) extends PluginExpr[A]
