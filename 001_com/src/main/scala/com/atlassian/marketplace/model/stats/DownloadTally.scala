/*
 * Models a plugin's download statistics and builds gap-free weekly and monthly series of period
 * tallies. Filling yields one tally per period, stepping from start, reusing the first given tally
 * whose period start matches and a zero tally otherwise; the fillAndFilter variants first keep
 * only tallies starting in [start, end).
 */
package com.atlassian.marketplace.model.stats

import org.joda.time.{DateTime, Months, Weeks}
import org.scala_tools.time.Imports._
import com.atlassian.marketplace.DateArithmetic._
import com.atlassian.marketplace.DateTimeEqual
import com.atlassian.marketplace.model._
import scalaz.syntax.equal._

case class DownloadTally(
  totalCount: Int = 0,
  recentCount: Int = 0,
  weekCounts: List[PeriodTally] = Nil,
  monthCounts: List[PeriodTally] = Nil,
  versions: Map[String, VersionDownloadTally] = Map(),
  plugin: Option[Plugin] = None
) {
  /**
   * Sums the monthly tallies only, once, on first access.
   */
  lazy val totalCountThisPeriod: Int = monthCounts map (_.totalCount) sum
}

object DownloadTally extends DownloadTallyLenses {

  def fillAndFilterWeekCounts(counts: List[PeriodTally], start: DateTime, end: DateTime): List[PeriodTally] =
    fillWeekCounts(counts filter { e => new DateTime(e.startDate) >= start && new DateTime(e.startDate) < end }, start, end)

  def fillAndFilterMonthCounts(counts: List[PeriodTally], start: DateTime, end: DateTime): List[PeriodTally] =
    fillMonthCounts(counts filter { e => new DateTime(e.startDate) >= start && new DateTime(e.startDate) < end }, start, end)

  // One tally per week from start; weeks that counts has no entry for get a zero tally
  def fillWeekCounts(counts: List[PeriodTally], start: DateTime, end: DateTime): List[PeriodTally] =
    (0 to Weeks.weeksBetween(start, end.minusWeeks(1)).getWeeks) map { i =>
      // With end three weeks after start, weeksBetween(start, end minus a week) is 2, so indices 0
      // to 2 give three weeks; with end equal to start it is -1 and no tallies result.
      start.plusWeeks(i)
    } map { d =>
      counts.find(c => (weekStartDate(new DateTime(c.startDate)) === weekStartDate(d))).getOrElse(PeriodTally(d.toDate, 0))
    } toList

  // One tally per month from start; months that counts has no entry for get a zero tally
  def fillMonthCounts(counts: List[PeriodTally], start: DateTime, end: DateTime): List[PeriodTally] =
    (0 to Months.monthsBetween(start, end.minusMonths(1)).getMonths) map { i =>
      start.plusMonths(i)
    } map { d =>
      counts.find(c => monthStartDate(new DateTime(c.startDate)) === monthStartDate(d)).getOrElse(PeriodTally(d.toDate, 0))
    } toList
}
