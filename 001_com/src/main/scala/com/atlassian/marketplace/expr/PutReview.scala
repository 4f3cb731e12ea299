package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // The result is optional; a Some carries a Plugin and a Review together.
  case class PutReview[A](p: Plugin, r: Review, f: Option[(Plugin, Review)] => A) extends PluginExpr[A]
