/*
 * Looks up a plugin by key in any PluginStore and pairs it with its matching version, if one
 * exists.
 */
package com.atlassian.marketplace.model

import scalaz.Kleisli
import scalaz.Scalaz._
import com.atlassian.marketplace._

package object stats {
  def findPluginAndVersion[C: PluginStore](pluginKey: String, pluginVersion: String):
    Kleisli[OptionIO, C, (Plugin, Option[PluginVersion])] =
    // The first version whose string equals pluginVersion under Scalaz === is chosen; no match
    // still returns the plugin, with None.
    PluginStore[C].findByKey(pluginKey).map(plugin =>
      (plugin, plugin.versions.find(_.version === pluginVersion)))
}
