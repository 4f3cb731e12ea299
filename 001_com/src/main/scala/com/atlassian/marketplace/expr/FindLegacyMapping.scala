package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // vid is a Scala Long, unlike the boxed java.lang.Long ids elsewhere.
  case class FindLegacyMapping[A](vid: Long, f: Option[LegacyPluginVersionMapping] => A) extends PluginExpr[A]
