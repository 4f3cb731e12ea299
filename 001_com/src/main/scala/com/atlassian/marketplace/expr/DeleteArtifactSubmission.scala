package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._
import scalaz._
import Scalaz._

/**
 * Delete returns no data, so a is the result unchanged.
 */
case class DeleteArtifactSubmission[A](p: ArtifactSubmission, a: A) extends ArtifactSubmissionExpr[A]
