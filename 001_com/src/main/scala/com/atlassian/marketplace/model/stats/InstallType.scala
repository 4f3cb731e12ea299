/*
 * Sealed marker type: each install is either user-installed or bundled.
 */
package com.atlassian.marketplace.model.stats

@com.novus.salat.annotations.raw.Salat
abstract sealed class InstallType
case object UserInstalled extends InstallType
case object Bundled extends InstallType
