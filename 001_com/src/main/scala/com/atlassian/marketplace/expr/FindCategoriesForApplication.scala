package com.atlassian.marketplace.expr

  /**
   * The app id is a boxed java.lang.Long, so its type does not rule out null.
   */
  case class FindCategoriesForApplication[A](app: java.lang.Long, f: Stream[String] => A) extends PluginExpr[A]
