package com.atlassian.marketplace.model.stats

/**
 * A qualifier allows a breakdown stats by license and install type.
 */
sealed case class Qualifier(licenseType: LicenseType, installType: InstallType)
