package com.atlassian.marketplace.expr

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._

  // Bounds are optional here, unlike in FindPluginSummaries and FindBanners.
  case class FindPlugins[A](q: PluginQuery, bounds: Option[QueryBounds], f: Cursor[Plugin] => A) extends PluginExpr[A]
