/*
 * Plugin summary record with an optional last-modified date and scalaz equality.
 */
package com.atlassian.marketplace.model

import java.util.Date
import scalaz.Equal

sealed case class PluginListing(
  _id: Plugin.Id,
  pluginKey: String,
  name: String,
  icon: Option[Image],
  lastModified: Option[Date]
)
object PluginListing {
  /**
   * equalA delegates to case-class ==, so all five fields are compared.
   */
  implicit val PluginListingEqual: Equal[PluginListing] = Equal.equalA[PluginListing]
}
