package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // This has the same shape as UpdateLogo; icon may be None and the result is optional.
  case class UpdateIcon[A](p: Plugin, icon: Option[Image], f: Option[Plugin] => A) extends PluginExpr[A]
