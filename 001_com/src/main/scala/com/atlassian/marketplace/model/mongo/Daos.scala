/*
 * Groups Salat DAOs for downloads and marketing labels, nesting the plugin-related DAOs in a
 * PluginsDaos value.
 */
package com.atlassian.marketplace.model.mongo

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.stats._
import com.novus.salat.dao.SalatDAO

private[mongo] case class Daos(
  downloads: SalatDAO[Download, Long],
  marketingLabels: SalatDAO[MarketingLabel, Long],
  plugins: PluginsDaos
)
