/*
 * Declares operations on pending add-on records over any context type C, each a Kleisli that runs
 * once given a C; apply fetches the implicit instance for C.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.OptionIO
import scalaz.{Kleisli, OptionT}
import scalaz.effect.IO

trait PendingHamsAddOnStore[C] {
  def create(i: Long => PendingHamsAddOn): Kleisli[IO, C, PendingHamsAddOn]
  def update(oldA: PendingHamsAddOn, newA: PendingHamsAddOn): Kleisli[IO, C, Unit]
  def findByKey(pluginKey: String): Kleisli[OptionIO, C, PendingHamsAddOn]
}

object PendingHamsAddOnStore {
  def apply[C](implicit store: PendingHamsAddOnStore[C]): PendingHamsAddOnStore[C] = store
}
