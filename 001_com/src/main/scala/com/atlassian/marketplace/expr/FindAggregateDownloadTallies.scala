package com.atlassian.marketplace.expr

import com.atlassian.marketplace.DateArithmetic.DateUnit
import com.atlassian.marketplace.model.stats._
import org.joda.time._

  // This takes a joda Interval and a DateUnit, and tallies arrive as a Stream.
  case class FindAggregateDownloadTallies[A](i: Interval, u: DateUnit, f: Stream[AggregateDownloadTally] => A)
    extends PluginExpr[A]
