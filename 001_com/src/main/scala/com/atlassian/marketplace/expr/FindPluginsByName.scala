package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // This takes a single String and returns a Stream, not a Cursor.
  case class FindPluginsByName[A](sub: String, f: Stream[Plugin] => A) extends PluginExpr[A]
