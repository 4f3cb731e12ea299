package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // This takes no arguments, and results pair each Review with a Plugin in a Stream.
  case class FindRecentReviews[A](f: Stream[(Plugin, Review)] => A) extends PluginExpr[A]
