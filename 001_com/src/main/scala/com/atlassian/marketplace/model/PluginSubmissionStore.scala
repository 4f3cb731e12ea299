/*
 * A type class for plugin submission storage under a context C. Each operation returns a Kleisli
 * that runs in IO once it is given a C, and apply summons the implicit instance.
 */
package com.atlassian.marketplace.model

import scalaz._
import scalaz.effect.IO

trait PluginSubmissionStore[C] {
  def create(i: java.lang.Long => PluginSubmission): Kleisli[IO, C, PluginSubmission]
  def update(oldA: PluginSubmission, newA: PluginSubmission): Kleisli[IO, C, Unit]
  def find(id: java.lang.Long): Kleisli[OptionT[IO, +?], C, PluginSubmission]
  def delete(p: PluginSubmission): Kleisli[IO, C, Unit]
}

object PluginSubmissionStore {
  def apply[C: PluginSubmissionStore]: PluginSubmissionStore[C] = implicitly[PluginSubmissionStore[C]]
}
