/*
 * Groups Salat DAOs for Plugin, keyed by Plugin.Id, and PendingHamsAddOn, keyed by Long.
 */
package com.atlassian.marketplace.model.mongo

import com.atlassian.marketplace.model._
import com.novus.salat.dao.SalatDAO

private[mongo] case class PluginsDaos(
  plugins: SalatDAO[Plugin, Plugin.Id],
  pendingHamsAddOns: SalatDAO[PendingHamsAddOn, Long]
)
