package com.atlassian.marketplace.expr

  /**
   * The count arrives as an Int, while FindNumberOfDownloads yields a Long.
   */
  case class NumberOfPluginsForApplication[A](app: java.lang.Long, f: Int => A) extends PluginExpr[A]
