package com.atlassian.marketplace.expr

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._

  // This has the same query and bounds shape as FindBanners, but yields PluginSummary values
  // instead.
  case class FindPluginSummaries[A](q: PluginQuery, bounds: QueryBounds, f: Cursor[PluginSummary] => A) extends PluginExpr[A]
