package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

  // buildNum is required here, but it is optional in FindPluginsForApplication.
  case class FindCompatiblePlugins[A](app: java.lang.Long, buildNum: java.lang.Long, pluginKey: Option[String],
    f: Stream[Plugin] => A)
    extends PluginExpr[A]
