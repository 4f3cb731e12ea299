/*
 * Reuses a ScheduledJobStore for context A as a store for context B: each call converts the given
 * B with derive, then runs A's find or reserve on the result.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.OptionIO
import org.joda.time.{DateTime, Duration}

import scalaz.syntax.equal._
import scalaz.{Kleisli, OptionT}

trait DeriveScheduledJobStore[B, A] extends ScheduledJobStore[B] {
  def A: ScheduledJobStore[A]

  def derive: B => A

  def find(id: ScheduledJob.Id): Kleisli[OptionIO, B, ScheduledJob] =
    Kleisli((b: B) => A.find(id).run(derive(b)))

  def reserve(id: ScheduledJob.Id, n: ServerNode.Id, t: DateTime,
      p: Duration): Kleisli[OptionIO, B, ScheduledJob] =
    Kleisli((b: B) => A.reserve(id, n, t, p).run(derive(b)))
}

object DeriveScheduledJobStore {
  /**
   * Needs an implicit store for A in scope, and f supplies the B-to-A conversion.
   */
  def apply[A, B](f: B => A)(implicit A0: ScheduledJobStore[A]): ScheduledJobStore[B] =
    new DeriveScheduledJobStore[B, A] {
      val A = A0
      val derive = f
    }
}
