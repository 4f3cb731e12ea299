/*
 * Record of a scheduled job: its id, plus when and on which server node it last started, both None
 * by default.
 */
package com.atlassian.marketplace.model

import java.util.Date

import scalaz.Equal
import scalaz.std.string._
import scalaz.syntax.equal._

case class ScheduledJob(
  _id: ScheduledJob.Id,
  lastStarted: Option[Date] = None,
  lastNode: Option[ServerNode.Id] = None
)

object ScheduledJob {
  type Id = String
  object Id {
    def apply(id: String) = id
  }

  /**
   * Equality is case-class == over all three fields.
   */
  implicit val ScheduledJobEqual: Equal[ScheduledJob] = Equal.equalA[ScheduledJob]
}
