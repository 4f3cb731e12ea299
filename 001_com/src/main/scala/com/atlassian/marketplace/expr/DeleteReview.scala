package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // The result is an Option[Plugin], so the None case must be handled.
  case class DeleteReview[A](p: Plugin, r: Review, f: Option[Plugin] => A) extends PluginExpr[A]
