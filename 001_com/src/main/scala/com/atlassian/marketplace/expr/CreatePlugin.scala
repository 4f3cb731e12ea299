package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // The first function builds a Plugin from a java.lang.Long; the second maps that Plugin to A.
  case class CreatePlugin[A](f: java.lang.Long => Plugin, g: Plugin => A) extends PluginExpr[A]
