package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // This looks up by either a numeric id (Left) or a String (Right).
  case class FindOnePlugin[A](q: Either[java.lang.Long, String], f: Option[Plugin] => A) extends PluginExpr[A]
