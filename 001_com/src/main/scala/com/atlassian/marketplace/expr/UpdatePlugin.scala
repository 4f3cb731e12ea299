package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // This takes two Plugin values and a ready A, so it yields no result value.
  case class UpdatePlugin[A](o: Plugin, n: Plugin, a: A) extends PluginExpr[A]
