/*
 * Holds one period's download count, keyed by the period's start date.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date

case class PeriodTally(
  startDate: Date,
  totalCount: Int
)
