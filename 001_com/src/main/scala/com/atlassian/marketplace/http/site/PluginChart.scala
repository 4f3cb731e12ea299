/*
 * Renders a chart page for one plugin, picked by the request's "key" parameter and shown at its
 * latest published version. Both case objects share apply and differ only in their template path.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.{MApplication, MApplicationPlugins, MAuth, MConfig, MDownloadTally, MPlugin, MUser, MVendor}
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory
import scalaz.Monad
import scalaz.syntax.monad._

/**
 * Site pages that render a chart for a single plugin.
 */
sealed trait PluginChart {
  final def apply[M[+_]: Monad: Web: Renderer: MAuth: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser: MVendor]: M[String] = {
    import Web.{toWebOptionOps, toOptionWebOps}
    import RepresentationFactory._
    for {
      // Only the first "key" parameter is used; a missing parameter and an unknown plugin are each
      // handed to orPass.
      p <- Web.firstRqParam[M]("key").orPass >>= (key => MPlugin.findPluginByKey[M](key).orPass)
      version <- p.latestPublished.orPass[M]
      rep <- MAuth.authAccount[M] >>= (auth => (p, version).representationM(auth))
      html <- Renderer.renderPage[M](page, "plugin" -> rep)
    } yield html
  }

  /**
   * The match is exhaustive because the trait is sealed, so a new subtype needs its own case here.
   */
  final lazy val page: String = this match {
    case PluginHistory => "plugin/history"
    case PluginVisitors => "plugin/visitors"
  }
}

final case object PluginHistory extends PluginChart

final case object PluginVisitors extends PluginChart
