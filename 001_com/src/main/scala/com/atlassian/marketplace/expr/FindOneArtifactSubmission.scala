package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._
import scalaz._
import Scalaz._

/**
 * f must handle None; the deleted law expects None for a removed id.
 */
case class FindOneArtifactSubmission[A](id: Long, f: Option[ArtifactSubmission] => A) extends ArtifactSubmissionExpr[A]
