package com.atlassian.marketplace.expr

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._

  // This has no QueryBounds, unlike the other lookups that return a Cursor of listings.
  case class FindAllPluginListings[A](f: Cursor[PluginListing] => A) extends PluginExpr[A]
