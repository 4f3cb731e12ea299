/*
 * Fetches weekly and monthly download tallies for an interval from a store looked up implicitly
 * for a context type C. find runs the weekly query and then the monthly query. Each streamed
 * result is gathered into a Stream, and both are packed into one period. A store for one context
 * can be built from another context's store through a conversion function.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date
import com.atlassian.marketplace.DateArithmetic.DateUnit
import com.atlassian.marketplace.{StreamIO, DateArithmetic => DA, collectK}
import org.scala_tools.time.Imports._
import scalaz.Kleisli
import scalaz.effect.IO

/**
 * A tally of downloads
 */
sealed case class AggregateDownloadTally(startDate: Date, totalCount: Int, applications: Map[String, Int])

/**
 * Represents weekly and monthly download tallies for a specified time period and its subperiods
 */
sealed case class AggregateDownloadTallyPeriod(weeklyCounts: Seq[AggregateDownloadTally], monthlyCounts: Seq[AggregateDownloadTally])

sealed case class AggregateDownloadTallyWrapper(_id: Date, value: AggregateDownloadTally)

object AggregateDownloadTally {
  def find[C: AggregateDownloadTallyStore](interval: Interval): Kleisli[IO, C, AggregateDownloadTallyPeriod] = {
    // collects the store's streamed tallies for one unit of time
    def findAggregate(du: DA.DateUnit): Kleisli[IO, C, Stream[AggregateDownloadTally]] =
      collectK(AggregateDownloadTallyStore[C].find(interval, du))

    // Both queries run against the same context in IO, the weekly one first.
    for {
      weeklyCounts <- findAggregate(DA.Week)
      monthlyCounts <- findAggregate(DA.Month)
    } yield AggregateDownloadTallyPeriod(weeklyCounts, monthlyCounts)
  }
}

trait AggregateDownloadTallyStore[C] {
  def find(interval: Interval, units: DateUnit): Kleisli[StreamIO, C, AggregateDownloadTally]
}

object AggregateDownloadTallyStore {
  def apply[C: AggregateDownloadTallyStore]: AggregateDownloadTallyStore[C] = implicitly[AggregateDownloadTallyStore[C]]
}

trait DeriveAggregateDownloadTallyStore[B, A] extends AggregateDownloadTallyStore[B] {
  implicit def A: AggregateDownloadTallyStore[A]
  def derive: B => A

  def find(interval: Interval, units: DA.DateUnit): Kleisli[StreamIO, B, AggregateDownloadTally] =
    // Converts b with derive and passes it to A's find with the same interval and units, so B
    // needs no store of its own.
    Kleisli { b => A.find(interval, units).run(derive(b)) }
}

object DeriveAggregateDownloadTallyStore {
  def apply[A, B](f: B => A)(implicit A0: AggregateDownloadTallyStore[A]): AggregateDownloadTallyStore[B] =
    // Captures the given implicit store A0 as A.
    new DeriveAggregateDownloadTallyStore[B, A] { def derive = f; implicit def A = A0 }
}
