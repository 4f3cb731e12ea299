package com.atlassian.marketplace.http.site

import com.atlassian.marketplace._
import com.atlassian.marketplace.http.{toSoyData, Web}
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory
import com.atlassian.marketplace.model.{Plugin, User}
import scalaz.Monad
import scalaz.syntax.monad._

/**
 * How to install a version of a plugin.
 */
object PluginInstallation {
  val pathTemplate = "/plugins/:key/version/:buildNum/installation"

  def apply[M[+_]: Monad: Web: MAuth: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser: MVendor: Renderer]: M[String] =
    for {
      p <- Web.firstRqParam[M]("key").orPass >>= (MPlugin.findPluginByKey[M](_).orPass)
      bn <- Web.firstLongRqParam[M]("buildNum").orPass
      v <- Web.maybePass[M, model.PluginVersion](p.versionFromAllCollections(Plugin.BuildNumber(bn)))
      a <- MAuth.authAccount[M]
      _ <- User.canViewPluginVersionM[M](a, p, v) >>= (Web.passUnless[M](_))
      rep <- RepresentationFactory.pluginAndVersionToRepresentor((p, v)).representationM[M](a)
      page <- Renderer.renderPage[M]("plugin/installation", "plugin" -> rep,
        "installationDetails" -> Renderer.renderSection[M]("installationDetails").apply(toSoyData("plugin" -> rep)))
    } yield page
}
