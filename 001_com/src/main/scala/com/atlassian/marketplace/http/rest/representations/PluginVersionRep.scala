/*
 * Immutable case classes describe a plugin version as nested representations: PluginVersionRep
 * holds release details, a LicenseRep, screenshots and compatibility entries, and each
 * VersionCompatibilityRep bounds one application by min and max VersionAndBuildNumber values.
 */
package com.atlassian.marketplace.http.rest.representations

import java.util.Date

import com.atlassian.marketplace.http.Links
import com.atlassian.marketplace.model._

/**
 * Omitting screenshots yields Nil. The buildNumber here is Plugin.BuildNumber, a different type
 * from the Application.BuildNumber used in compatibility bounds.
 */
sealed case class PluginVersionRep(
  links: Links,
  buildNumber: Plugin.BuildNumber,
  releaseDate: Date,
  releasedBy: Option[String],
  releaseFocus: Option[String],
  stable: Boolean,
  status: String,
  license: LicenseRep,
  version: String,
  deployable: Boolean,
  supportType: String,
  pluginSystemVersion: String,
  addOnType: String,
  releaseNotes: Option[String],
  summary: Option[String],
  compatibleApplications: Iterable[ApplicationSummaryRep],
  compatibilities: Iterable[VersionCompatibilityRep],
  marketplaceType: Map[String, String],
  marketplaceAgreementAccepted: Boolean,
  autoUpdateAllowed: Boolean,
  rejectionReason: Option[String],
  screenshots: Iterable[ScreenshotRep] = Nil
) extends Representation

/**
 * Every screenshot requires an image, but the carousel image is optional.
 */
sealed case class ScreenshotRep(
  name: String,
  image: ImageRep,
  carouselImage: Option[ImageRep]
) extends Representation

sealed case class VersionAndBuildNumber(
  version: String,
  buildNumber: Application.BuildNumber
) extends Representation

/**
 * Both bounds pair a version string with an application build number.
 */
sealed case class VersionCompatibilityRep(
  applicationName: String,
  min: VersionAndBuildNumber,
  max: VersionAndBuildNumber
) extends Representation
