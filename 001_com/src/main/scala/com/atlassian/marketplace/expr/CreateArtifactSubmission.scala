package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._
import scalaz._
import Scalaz._

/**
 * The interpreter supplies the Long; g receives the built submission.
 */
case class CreateArtifactSubmission[A](f: Long => ArtifactSubmission, g: ArtifactSubmission => A) extends ArtifactSubmissionExpr[A]
