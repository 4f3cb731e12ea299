package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // This takes no arguments, and the plugins come back as one Stream.
  case class FindPluginsWithSubmittedMarketplaceVersions[A](f: Stream[Plugin] => A) extends PluginExpr[A]
