package com.atlassian.marketplace.model.stats

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.collectKO

import scalaz.Kleisli
import scalaz.effect.IO

/**
 * A reference to a plugin version. Apart from the plugin key and version, the ID fields are only present
 * if they are known for the plugin and version.
 */
case class PluginRef(
  pluginKey: String,
  pluginVersion: String,
  pluginId: Option[Long],
  pluginBuildNum: Option[Long]
)

object PluginRef {
  /**
   * Both IDs are always set here, taken from the given plugin and version, so no store lookup is
   * needed.
   */
  implicit def fromPluginAndVersion(pv: (Plugin, PluginVersion)): PluginRef =
    PluginRef(pv._1.pluginKey, pv._2.version, Some(pv._1._id), Some(pv._2.buildNumber))
  implicit def fromPluginKeyVersion(pv: PluginKeyVersion): PluginRef =
    PluginRef(pv.pluginKey, pv.version, None, None)
  implicit def fromPluginKeyVersionString(pv: (String, String)): PluginRef =
    PluginRef(pv._1, pv._2, None, None)
  /**
   * A bare key gets an empty version and no IDs, so the result never carries a build number.
   */
  implicit def fromPluginKey(pk: String): PluginRef = fromPluginKeyVersionString((pk, ""))

  /**
   * Looks up the plugin ID and build number for the given key and version. The plugin ID is present
   * only if the plugin exists in the store, the build number only if that version of it exists.
   */
  def lookupPluginKeyVersion[C : PluginStore](pv: PluginKeyVersion): Kleisli[IO, C, PluginRef] =
    for {
      // The store is read once; the version is then searched within the returned plugin, not
      // fetched separately.
      plugin <- collectKO(PluginStore[C].findByKey(pv.pluginKey))
    } yield PluginRef(pv.pluginKey,
                      pv.version,
                      plugin.map(pl => pl._id),
                      plugin.flatMap(pl => pl.findVersion(pv.version).map(v => v.buildNumber)))
}
