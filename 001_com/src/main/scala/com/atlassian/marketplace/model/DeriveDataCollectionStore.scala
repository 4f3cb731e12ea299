package com.atlassian.marketplace.model

import com.atlassian.marketplace.model.stats.PluginAuditEvent

import scalaz.Kleisli

// Builds a store over B from a store over A, mapping each B to an A first.
trait DeriveDataCollectionStore[B, A] extends DataCollectionStore[B] {
  import DataCollectionStore.{Op => OpB}

  implicit def A: DataCollectionStore[A]
  def derive: B => A

  /**
   * derive runs each time the Op runs, so no mapped A is cached.
   */
  def installCount: OpB[B, Int] =
    Kleisli { (b: B) => A.installCount.run(derive(b)) }

  def recordAuditEventForToday(evt: PluginAuditEvent): OpB[B, Unit] =
    Kleisli { (b: B) => A.recordAuditEventForToday(evt).run(derive(b)) }
}

object DeriveDataCollectionStore {
  /**
   * A0 avoids clashing with member A; val A = A would refer to itself.
   */
  def apply[A, B](f: B => A)(implicit A0: DataCollectionStore[A]): DataCollectionStore[B] =
    new DeriveDataCollectionStore[B, A] {
      val A       = A0
      val derive  = f
    }
}
