package com.atlassian.marketplace.expr

import org.joda.time._

  // The result is optional, so a key with no date must be handled as None.
  case class FindLastModifiedDate[A](k: String, f: Option[DateTime] => A) extends PluginExpr[A]
