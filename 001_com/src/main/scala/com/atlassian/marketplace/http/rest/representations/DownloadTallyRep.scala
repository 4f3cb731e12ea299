/*
 * Immutable records of download counts, each split into week and month periods. Per-version
 * tallies carry version and build number, while aggregate periods hold counts in a String-keyed
 * Map. Only the two top-level records extend Representation, and sealing stops subclassing outside
 * this file.
 */
package com.atlassian.marketplace.http.rest.representations

import java.util.Date

sealed case class DownloadTallyRep(
  totalCount: Int,
  weeksAgo: Iterable[PeriodDownloadTallyRep],
  monthsAgo: Iterable[PeriodDownloadTallyRep]
) extends Representation

sealed case class VersionDownloadTallyRep(
  totalCount: Int,
  version: String,
  buildNumber: Long
)

sealed case class PeriodDownloadTallyRep(
  count: Int,
  periodStart: Date,
  versions: Iterable[VersionDownloadTallyRep]
)

sealed case class AggregateDownloadTallyRep(
  totalCount: Int,
  weeksAgo: Iterable[AggregatePeriodDownloadTallyRep],
  monthsAgo: Iterable[AggregatePeriodDownloadTallyRep]
) extends Representation

/**
 * Map keys are unique, so a repeated key given when building the Map keeps just one tally for that
 * key.
 */
sealed case class AggregatePeriodDownloadTallyRep(
  count: Int,
  periodStart: Date,
  applications: Map[String, AggregateVersionDownloadTallyRep]
)

sealed case class AggregateVersionDownloadTallyRep(
  totalCount: Int
)
