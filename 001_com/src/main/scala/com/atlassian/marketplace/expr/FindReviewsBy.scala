package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // uid is a boxed java.lang.Long, and results pair a Plugin with a Review.
  case class FindReviewsBy[A](uid: java.lang.Long, f: Stream[(Plugin, Review)] => A) extends PluginExpr[A]
