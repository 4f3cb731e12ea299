package com.atlassian.marketplace.expr

  /**
   * bn is optional, and the count comes back as a primitive Scala Long.
   */
  case class FindNumberOfDownloads[A](id: java.lang.Long, bn: Option[java.lang.Long], f: Long => A) extends PluginExpr[A]
