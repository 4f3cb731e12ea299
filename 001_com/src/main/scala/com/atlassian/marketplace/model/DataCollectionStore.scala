/*
 * Declares an install count and audit-event recording against a context C; each operation is a
 * Kleisli over IO, so nothing runs until it is given a C.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.model.stats.PluginAuditEvent

import scalaz.Kleisli
import scalaz.effect.IO

trait DataCollectionStore[C] {
  import DataCollectionStore._
  def installCount: Op[C, Int]

  def recordAuditEventForToday(ev: PluginAuditEvent): Op[C, Unit]
}

object DataCollectionStore {
  type Op[C, A] = Kleisli[IO, C, A]

  def apply[C: DataCollectionStore]: DataCollectionStore[C] = implicitly[DataCollectionStore[C]]
}
