package com.atlassian.marketplace.expr

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._

  // Bounds are required here, while FindPlugins takes them as an Option.
  case class FindBanners[A](q: PluginQuery, b: QueryBounds, f: Cursor[CarouselBanner] => A) extends PluginExpr[A]
