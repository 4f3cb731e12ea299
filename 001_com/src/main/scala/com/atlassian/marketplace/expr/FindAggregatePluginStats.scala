package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats._

  // This takes no arguments, and results arrive as a Stream of AggregatePluginStats.
  case class FindAggregatePluginStats[A](f: Stream[AggregatePluginStats] => A) extends PluginExpr[A]
