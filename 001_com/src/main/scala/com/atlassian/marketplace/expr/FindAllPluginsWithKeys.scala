package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // Keys arrive as a Stream, so they may be lazy and may repeat.
  case class FindAllPluginsWithKeys[A](keys: Stream[String], f: Stream[Plugin] => A) extends PluginExpr[A]
