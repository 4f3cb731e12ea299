package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // This carries a ready A rather than a function, so deleting yields no result value.
  case class DeletePlugin[A](p: Plugin, a: A) extends PluginExpr[A]
