package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats._
import org.joda.time._

  // numVers is an Option[Int]; start and end are separate values, not a joda Interval.
  case class FindDownloadTally[A](id: java.lang.Long, start: DateTime, end: DateTime, numVers: Option[Int],
    f: DownloadTally => A)
    extends PluginExpr[A]
