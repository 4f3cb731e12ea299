/*
 * Interprets scheduled-job expressions against an in-memory map from job ID to job, recursing on
 * each resumed step until a pure value appears, then returning it with the final map. Lookups only
 * read the map, while a reservation that succeeds creates or overwrites its job.
 */
package com.atlassian.marketplace.expr.eval.inmemory

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.expr._
import org.scala_tools.time.Imports._

import scalaz.{Free, -\/, \/-}

object ScheduledJobExprEval {
   def apply[A](
    a: Free[ScheduledJobExpr, A],
    jobs: Map[String, ScheduledJob]
  ): (A, Map[String, ScheduledJob]) = {
    a.resume match {
      case -\/(FindOneScheduledJob(id, f)) =>
        ScheduledJobExprEval(f(jobs.get(id)), jobs)
      case -\/(ReserveScheduledJob(id, node, time, period, f)) =>
        // a job can only be reserved again once its period has passed since it was last started
        val nj = jobs.get(id).map { j =>
          // Example: a job last started at 10:00 with a one-hour period can be reserved again from
          // 11:00 onwards, but at 10:30 this yields None. A job that has never started always
          // qualifies.
          if (j.lastStarted.map( date => date.getTime <= (time - period).toDate.getTime).getOrElse(true))
            Some(j.copy(lastStarted = Some(time.toDate), lastNode = Some(node)))
          else None
        }.getOrElse(Some(ScheduledJob(id, lastStarted = Some(time.toDate), lastNode = Some(node))))
        // A failed reservation leaves the map unchanged.
        val njs = nj.map { j => jobs + (j._id -> j) }.getOrElse(jobs)
        ScheduledJobExprEval(f(nj), njs)
      case \/-(t) => (t, jobs)
    }
  }
}
