package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // buildNum is optional here; labels and marketing labels are passed as separate Sets.
  case class FindPluginsForApplication[A](
    app: java.lang.Long, labels: Set[String], marketingLabels: Set[String], buildNum: Option[java.lang.Long],
    includeUnstable: Boolean, f: Stream[Plugin] => A
  ) extends PluginExpr[A]
