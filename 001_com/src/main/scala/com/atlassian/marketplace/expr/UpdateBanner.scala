package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // The banner may be None, and the resulting Plugin is optional.
  case class UpdateBanner[A](p: Plugin, banner: Option[PluginBanner], f: Option[Plugin] => A) extends PluginExpr[A]
