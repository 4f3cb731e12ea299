package com.atlassian.marketplace.model

import scalaz._
import scalaz.effect.IO

// Lifts a ReviewStore for A to one for B by mapping each B context to an A context.
trait DeriveReviewStore[B, A] extends ReviewStore[B] {
  def A: ReviewStore[A]

  def derive : B => A

  /**
   * Type arguments are spelled out so the effect is StreamT[IO, ?].
   */
  def findRecent: Kleisli[StreamT[IO, +?], B, (Plugin, Review)] = Kleisli[StreamT[IO, +?], B, (Plugin, Review)]((b: B) => A.findRecent.run(derive(b)))
  def delete(p: Plugin): Kleisli[IO, B, Unit] = Kleisli((b: B) => A.delete(p).run(derive(b)))
}

object DeriveReviewStore {
  def apply[A, B](f: B => A)(implicit A0: ReviewStore[A]): ReviewStore[B] =
    // The instance keeps A0 and f, and calls f on each run.
    new DeriveReviewStore[B, A] { val A = A0; val derive = f }
}
