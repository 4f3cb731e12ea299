package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // Unlike FindPluginsForApplication, this takes one marketing label rather than a Set.
  case class FindPluginGridForMarketingLabel[A](label: String, f: Stream[PluginGridListing] => A) extends PluginExpr[A]
