package com.atlassian.marketplace.expr

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._

  // Bounds are mandatory here, unlike FindAllPluginListings, which takes none.
  case class FindRecentlyUpdatedPluginListings[A](bounds: QueryBounds, f: Cursor[PluginListing] => A) extends PluginExpr[A]
