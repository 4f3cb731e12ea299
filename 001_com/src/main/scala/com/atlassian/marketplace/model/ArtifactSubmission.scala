/*
 * Deletes a submitted plugin artifact and its submission record, in any monad M that supplies the
 * submission and file stores as implicits. Deletion happens only when the requesting account's
 * user created the submission. Deletion by id looks the submission up first and then takes the
 * same path.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.Identify
import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.Account
import java.lang.Long
import java.util.Date
import scalaz.{Ordering => OZOrdering, _}
import scalaz.Scalaz._

/**
 * Represents a plugin binary that has been submitted to the repository.
 */
case class ArtifactSubmission(
  _id: Long,
  artifact: PluginArtifact,
  createdBy: Long,
  date: Date
)

object ArtifactSubmission extends Identify[ArtifactSubmission] {
  implicit lazy val ArtifactSubmissionEqual: Equal[ArtifactSubmission] = Equal.equalA[ArtifactSubmission]

  def deleteSubmissionAndFile[M[+_] : Monad](a: Account, as: ArtifactSubmission)
    (implicit submissions: MArtifactSubmission[M], files: MFile[M]): M[Boolean] =
    // canDelete is a pure Boolean check, so a refused request runs no store effects and returns
    // false lifted into M.
    if (canDelete[M](a, as)) {
      // The artifact is deleted before the submission record; if M stops on failure, the record is
      // kept. The >| replaces the final result with true.
      PluginArtifact.deleteM[M](as.artifact) >>
        MArtifactSubmission.deleteArtifactSubmission[M](as) >|
        true
    } else {
      false.point[M]
    }

  // A submission that no longer exists counts as deleted.
  def deleteSubmissionAndFileById[M[+_] : Monad](a: Account, aid: Long)
    (implicit submissions: MArtifactSubmission[M], files: MFile[M]): M[Boolean] =
    // A submission that is found still has to pass the ownership check, so one created by another
    // user yields false.
    MArtifactSubmission.findArtifactSubmission[M](Id(aid)).flatMap { oas =>
      (oas.cata(
        none = true.point[M],
        some = { as => deleteSubmissionAndFile[M](a, as) }
      )).map { result => result }
    }

  def canDelete[M[+_] : Monad](a: Account, as: ArtifactSubmission)
    (implicit submissions: MArtifactSubmission[M], file: MFile[M]): Boolean =
    // Ownership holds when createdBy equals the account's user id under User.Id.UserOrder, e.g.
    // createdBy 7 with user id 7 is true.
    ToEqualOps(as.createdBy)(User.Id.UserOrder) === a.user._id
}
