package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // This has the same app and buildNum shape as FindCompatiblePlugins, but no plugin key.
  case class FindSupportedPlugins[A](app: java.lang.Long, buildNum: java.lang.Long, f: Stream[Plugin] => A) extends PluginExpr[A]
