/*
 * Type class for storing artifact submissions in a context C. Each operation is a Kleisli arrow
 * that reads C and runs in IO. find returns an empty OptionT when nothing matches the id.
 */
package com.atlassian.marketplace.model

import java.lang.Long
import scalaz.{Kleisli, OptionT}
import scalaz.effect.IO

trait ArtifactSubmissionStore[C] {
  def create(f: Long => ArtifactSubmission): Kleisli[IO, C, ArtifactSubmission]
  def find(id: Long): Kleisli[({type L[+a] = OptionT[IO, a]})#L, C, ArtifactSubmission]
  def delete(submission: ArtifactSubmission): Kleisli[IO, C, Unit]
}

object ArtifactSubmissionStore {
  def apply[C : ArtifactSubmissionStore]: ArtifactSubmissionStore[C] = implicitly[ArtifactSubmissionStore[C]]
}
