package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats._

  // This carries a ready A, so recording a download yields no result value.
  case class RecordDownload[A](d: Download, a: A) extends PluginExpr[A]
