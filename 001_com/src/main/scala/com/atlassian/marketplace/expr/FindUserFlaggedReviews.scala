package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // This has the same result shape as FindAkismetFlaggedReviews and FindRecentReviews, with no
  // arguments.
  case class FindUserFlaggedReviews[A](f: Stream[(Plugin, Review)] => A) extends PluginExpr[A]
