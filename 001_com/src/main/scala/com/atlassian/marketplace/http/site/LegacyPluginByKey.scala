package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.MPlugin
import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.model.Plugin
import scalaz.Scalaz._
import scalaz._

/**
 * Provides the request handler for redirecting legacy "plugin by key" URLs.
 */
object LegacyPluginByKey {
  /**
   * Request handler implementation to be used in any given application.
   */
  def apply[M[+_]: Monad: Web: MPlugin]: M[Unit] = for {
    iok <- idOrKey[M].orPass
    p <- iok.fold(id => MPlugin.findPlugin(id), key => MPlugin.findPluginByKey(key)).orPass
    // Without a "versionId" parameter no build number is looked up, and the redirect gets None;
    // sequence turns the Option of an M into an M of an Option.
    bn <- Web.firstLongRqParam("versionId") >>= (vid => vid.map(getBuildNumber[M](p)).sequence)
    _ <- Web.movedPermanently(PluginDetails.url(p.pluginKey, bn))
  } yield ()

  // A numeric "pluginId" is taken as the plugin id, any other value as the plugin key
  private def idOrKey[M[+_]: Monad: Web]: M[Option[Either[Plugin.Id, String]]] = for {
    k <- Web.firstRqParam("pluginId")
    id <- Web.firstLongRqParam("pluginId")
  } yield k.map(s => id.map(Plugin.Id(_)).toLeft(s))

  // Falls back to the legacy version mapping when the plugin has no version with this build number
  private def getBuildNumber[M[+_]: Monad: MPlugin](p: Plugin)(vid: Long): M[Plugin.BuildNumber] = {
    val bn = Plugin.BuildNumber(vid)
    def pv(plugin: Plugin, l: Plugin.BuildNumber) = plugin.version(l)
    // A versionId with neither a matching version nor a legacy mapping is used unchanged as the
    // build number, e.g. 42 gives 42.
    pv(p, bn).cata(v => v.buildNumber.point[M], MPlugin.findLegacyMappingByLegacyVersionId(vid).map(_.map(_.buildNum).getOrElse(bn)))
  }
}
