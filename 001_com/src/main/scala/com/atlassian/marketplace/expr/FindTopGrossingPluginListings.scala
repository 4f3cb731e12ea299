package com.atlassian.marketplace.expr

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._

  // This shares its bounds-plus-Cursor shape with the recently updated and trending lookups.
  case class FindTopGrossingPluginListings[A](bounds: QueryBounds, f: Cursor[PluginListing] => A) extends PluginExpr[A]
