package com.atlassian.marketplace.model

/** Type class for data types that can be unambiguously mapped to a single Plugin.
  */
trait PluginIdentifier[T] {
  /**
   * Implementations must return the id and key of the same plugin.
   */
  def getId(plugin: T): Plugin.Id
  def getKey(plugin: T): String
}
