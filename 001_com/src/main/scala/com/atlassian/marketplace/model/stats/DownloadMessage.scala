/*
 * Immutable record of one download: plugin, version, kind, client IP and optional request details,
 * sent to the recorder actor.
 */
package com.atlassian.marketplace.model.stats

import com.atlassian.marketplace.model.{PluginVersion, Plugin}

case class DownloadMessage(plugin: Plugin, version: PluginVersion, downloadType: DownloadType,
  ipAddr: String, referrer: Option[String] = None, userAgent: Option[String] = None, from: Option[String] = None,
  clientContext: Option[ClientContext])
