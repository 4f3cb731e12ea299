package com.atlassian.marketplace.expr

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._

  // This has the same shape as FindTopGrossingPluginListings, and only the case class tells them
  // apart.
  case class FindTrendingPluginListings[A](bounds: QueryBounds, f: Cursor[PluginListing] => A) extends PluginExpr[A]
