/*
 * Immutable records holding an application's listing fields, a version's build number, version
 * string and status, and a version update's version and status.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace.model.Application.BuildNumber
import com.atlassian.marketplace.model._

sealed case class AppData(
  name: String,
  introduction: String,
  key: String,
  sortOrder: Int,
  status: ApplicationStatus
)

sealed case class AppVersionData(
  buildNumber: BuildNumber,
  version: String,
  status: ApplicationVersionStatus
)

/**
 * Unlike AppVersionData, this carries no build number, so it cannot select which version it
 * applies to.
 */
sealed case class AppVersionUpdateData(
  version: String,
  status: ApplicationVersionStatus
)
