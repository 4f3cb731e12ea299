package com.atlassian.marketplace.model

import com.atlassian.marketplace.OptionIO
import org.joda.time.{DateTime, Duration}

import scalaz.syntax.equal._
import scalaz.{Kleisli, OptionT}

/**
 * A data access interface for coordinating scheduled jobs.
 */
trait ScheduledJobStore[C] {
  /**
   * Obtains the job record for the given job ID.
   */
  def find(id: ScheduledJob.Id): Kleisli[OptionIO, C, ScheduledJob]
  
  /**
   * Attempts to acquire a lock.
   *
   * @param n identifies the server node that wants the lock
   * @param t the current time
   * @param p the period between runs of the scheduled job
   */
  def reserve(id: ScheduledJob.Id, n: ServerNode.Id, t: DateTime,
      p: Duration): Kleisli[OptionIO, C, ScheduledJob]
}

object ScheduledJobStore {
  /**
   * Summons the implicit store for C, so callers can write ScheduledJobStore[C].find(id). It fails
   * to compile where no ScheduledJobStore[C] is in implicit scope.
   */
  def apply[C: ScheduledJobStore]: ScheduledJobStore[C] = implicitly[ScheduledJobStore[C]]
}
