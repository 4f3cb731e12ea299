/*
 * Turns a submission store over context A into one over context B. Each operation runs the A
 * store's arrow on derive(b), so B only needs a mapping to A.
 */
package com.atlassian.marketplace.model

import java.lang.Long
import scalaz.{Kleisli, OptionT}
import scalaz.effect.IO

/**
 * Builds a store over one context from a store over another, by mapping each context to the other one.
 */
trait DeriveArtifactSubmissionStore[B, A] extends ArtifactSubmissionStore[B] {
  def A: ArtifactSubmissionStore[A]
  def derive: B => A
  /**
   * Each method passes its arguments unchanged to the method of the same name on A. Only the
   * context is replaced, by derive(b).
   */
  def create(i: Long => ArtifactSubmission): Kleisli[IO, B, ArtifactSubmission] =
    Kleisli[IO, B, ArtifactSubmission](b => A.create(i).run(derive(b)))
  def find(id: Long): Kleisli[({type L[+a] = OptionT[IO, a]})#L, B, ArtifactSubmission] =
    Kleisli[({type L[+a] = OptionT[IO, a]})#L, B, ArtifactSubmission](b => A.find(id).run(derive(b)))
  def delete(p: ArtifactSubmission): Kleisli[IO, B, Unit] =
    Kleisli[IO, B, Unit](b => A.delete(p).run(derive(b)))
}

object DeriveArtifactSubmissionStore {
  /**
   * The type parameters are given as [A, B] but build a store of type
   * DeriveArtifactSubmissionStore[B, A]. The A store must be in implicit scope at the call site.
   */
  def apply[A, B](f: B => A)(implicit A0: ArtifactSubmissionStore[A]): ArtifactSubmissionStore[B] =
    new DeriveArtifactSubmissionStore[B, A] {
      val A = A0
      val derive = f
    }
}
