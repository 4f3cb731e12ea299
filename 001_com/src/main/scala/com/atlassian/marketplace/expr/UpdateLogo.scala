package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // This has the same shape as UpdateIcon; logo may be None and the result is optional.
  case class UpdateLogo[A](p: Plugin, logo: Option[Image], f: Option[Plugin] => A) extends PluginExpr[A]
