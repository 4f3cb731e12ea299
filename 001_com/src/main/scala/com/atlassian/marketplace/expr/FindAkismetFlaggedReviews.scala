package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // Results pair each Review with a Plugin, as a Stream of tuples.
  case class FindAkismetFlaggedReviews[A](f: Stream[(Plugin, Review)] => A) extends PluginExpr[A]
