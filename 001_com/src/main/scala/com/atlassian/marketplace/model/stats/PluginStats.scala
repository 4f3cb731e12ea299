/*
 * Holds one plugin statistics row, broken down by license type, install type, application and
 * application version.
 */
package com.atlassian.marketplace.model.stats

import com.atlassian.marketplace.model._

/**
 * The id, name and key fields are plain strings, and total is an Int.
 */
case class PluginStats(
  id: String,
  name: String,
  licenseType: LicenseType,
  installType: InstallType,
  application: Application,
  applicationVersion: ApplicationVersion,
  periodicStats: PeriodicStats,
  key: String,
  total: Int
)
