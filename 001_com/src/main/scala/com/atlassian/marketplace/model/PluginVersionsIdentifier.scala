package com.atlassian.marketplace.model

/** Type class for data types that provide a list of PluginVersions.
  */
trait PluginVersionsIdentifier[T] {
  def getApproval(plugin: T): PluginApproval
  /**
   * None when there is no published version to return.
   */
  def getLatestPublished(plugin: T): Option[PluginVersion]
  def getVersions(plugin: T): List[PluginVersion]
}
