/*
 * Turns a PluginSubmissionStore for context A into one for context B. Each operation wraps the
 * matching A operation in a Kleisli that first converts the incoming B with derive and then runs
 * the A operation on the result.
 */
package com.atlassian.marketplace.model

import scalaz._
import scalaz.effect.IO

// Lifts a PluginSubmissionStore for A to one for B by mapping each B context to an A context.
trait DerivePluginSubmissionStore[B, A] extends PluginSubmissionStore[B] {
  def A: PluginSubmissionStore[A]

  def derive : B => A

  def create(i: java.lang.Long => PluginSubmission): Kleisli[IO, B, PluginSubmission] = Kleisli((b: B) => A.create(i).run(derive(b)))
  def update(oldA: PluginSubmission, newA: PluginSubmission): Kleisli[IO, B, Unit] = Kleisli((b: B) => A.update(oldA, newA).run(derive(b)))
  def find(id: java.lang.Long): Kleisli[OptionT[IO, +?], B, PluginSubmission] = Kleisli[OptionT[IO, +?], B, PluginSubmission]((b: B) => A.find(id).run(derive(b)))
  def delete(p: PluginSubmission): Kleisli[IO, B, Unit] = Kleisli((b: B) => A.delete(p).run(derive(b)))
}

object DerivePluginSubmissionStore {
  /**
   * The type parameters are ordered [A, B], the reverse of the trait. The function f becomes
   * derive, and the implicit A0 becomes the underlying store.
   */
  def apply[A, B](f: B => A)(implicit A0: PluginSubmissionStore[A]): PluginSubmissionStore[B] =
    new DerivePluginSubmissionStore[B, A] { val A = A0; val derive = f }
}
