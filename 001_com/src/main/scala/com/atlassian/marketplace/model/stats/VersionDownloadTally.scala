/*
 * Per-version download counts; totalCountThisPeriod sums the monthly tallies, computed once on
 * first access.
 */
package com.atlassian.marketplace.model.stats

case class VersionDownloadTally(
  totalCount: Int = 0,
  recentCount: Int = 0,
  weekCounts: List[PeriodTally] = Nil,
  monthCounts: List[PeriodTally] = Nil
) {
  lazy val totalCountThisPeriod: Int = monthCounts map (_.totalCount) sum
}
