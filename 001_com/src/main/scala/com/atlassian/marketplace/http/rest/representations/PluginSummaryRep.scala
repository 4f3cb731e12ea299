package com.atlassian.marketplace.http.rest.representations

import java.util.Date

import com.atlassian.marketplace.http.Links

import scala.collection.Iterable

/**
 * pricing defaults to None, but codegeist2012Entry after it has no default, so leaving pricing out
 * requires named arguments.
 */
sealed case class PluginSummaryRep(
  links: Links,
  name: String,
  pluginKey: String,
  vendor: Option[VendorSummaryRep],
  version: PluginVersionRep,
  isOldVersion: Boolean,
  icons: IconsRep,
  summary: Option[String],
  reviewSummary: ReviewTallyRep,
  categories: Iterable[PluginCategoryRep],
  downloadCount: Long,
  approval: PluginApprovalRep,
  lastModified: Option[ModificationRep],
  lastReleasedDate: Option[Date],
  compatibleApplications: Iterable[ApplicationSummaryRep],
  pricing: Option[HamsPricingRep] = None,
  codegeist2012Entry: Boolean) extends Representation

/**
 * plugins is a scala.collection.Iterable, so mutable and immutable collections are both accepted; count is the number of
 * plugins the query matched, on every page.
 */
sealed case class PluginSummaryCollectionRep(links: Links, plugins: Iterable[PluginSummaryRep], count: Long, selectedFilter: Option[String])
  extends Representation

sealed case class ReviewTallyRep(links: Links, averageStars: Float, count: Int) extends Representation
