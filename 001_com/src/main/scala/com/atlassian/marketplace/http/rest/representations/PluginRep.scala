/*
 * Builds the full plugin detail view by nesting the approval, media, review, category, version and
 * pricing records.
 */
package com.atlassian.marketplace.http.rest.representations

import java.util.Date

case class PluginRep(
  links: List[Link],
  creationDate: Date,
  name: String,
  pluginKey: String,
  description: Option[String],
  summary: Option[String],
  approval: PluginApprovalRep,
  deployable: Boolean,
  downloadCount: Long,
  lastModified: Option[ModificationRep],
  vendor: Option[VendorSummaryRep],
  media: PluginMediaRep,
  reviewSummary: ReviewTallyRep,
  reviews: ReviewCollectionRep,
  categories: Iterable[PluginCategoryRep],
  version: PluginVersionRep,
  versions: Versions,
  isOldVersion: Boolean,
  compatibleApplications: Iterable[ApplicationSummaryRep],
  pricing: Option[HamsPricingRep] = None,
  googleAnalyticsId: Option[String],
  codegeist2012Entry: Boolean
) extends Representation
