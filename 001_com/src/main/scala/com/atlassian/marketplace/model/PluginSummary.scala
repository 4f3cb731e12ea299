/*
 * Models a compact plugin record for lists and search results, and provides one implicit instance
 * that lets generic plugin code read its id, key, vendor, approval and versions.
 */
package com.atlassian.marketplace.model

/**
 * A lightweight data structure for compactly representing plugins e.g. in lists or search results.
 */
sealed case class PluginSummary(
  _id: Plugin.Id,
  name: String,
  pluginKey: String,
  icons: Icons = Icons(),
  vendorId: Vendor.Id,
  latestPublished: Option[PluginVersion],
  description: Option[String] = None,
  summary: Option[String] = None,
  reviews: List[Review] = Nil,
  lastModified: Option[Modification] = None,
  categories: List[String] = Nil,
  marketingLabels: List[String] = Nil,
  approval: PluginApproval
) {
  /**
   * Computed once on first access; reviews flagged by Akismet are dropped before their stars are
   * averaged, so flagged reviews never affect the rating.
   */
  lazy val averageStars = Stars.average(reviews filter (!_.flaggedByAkismet) map (_.stars))
}

object PluginSummary {
  implicit object PluginSummaryPluginIdentifiers extends PluginIdentifier[PluginSummary]
    with PluginVendorIdentifier[PluginSummary] with PluginVersionsIdentifier[PluginSummary] with ToPluginSummary[PluginSummary] {
    def getId(plugin: PluginSummary): Plugin.Id = plugin._id
    def getKey(plugin: PluginSummary): String = plugin.pluginKey
    def getVendorId(plugin: PluginSummary): Vendor.Id = plugin.vendorId
    def getApproval(plugin: PluginSummary): PluginApproval = plugin.approval
    def getLatestPublished(plugin: PluginSummary): Option[PluginVersion] = plugin.latestPublished
    /**
     * Only the latest published version is known here, so the list holds zero or one element.
     */
    def getVersions(plugin: PluginSummary): List[PluginVersion] = plugin.latestPublished.toList
    def toPluginSummary(p: PluginSummary): PluginSummary = p
  }
}
