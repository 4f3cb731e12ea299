/*
 * Runs a free-monad program of submission operations against an immutable map, recursing on each
 * continuation and returning the result with the final map and next-id counter.
 */
package com.atlassian.marketplace.expr.eval.inmemory

import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model.ArtifactSubmission

import scalaz._

/**
 * ArtifactSubmissionExprEval is an Expr evaluator that implements submission operations by storing them in-memory.
 */
object ArtifactSubmissionExprEval {

  def apply[A](e: Free[ArtifactSubmissionExpr, A], ps: Map[Long, ArtifactSubmission], nid: Long):
      (A, Map[Long, ArtifactSubmission], Long) =
    e.resume match {
      case -\/(CreateArtifactSubmission(f, g)) =>
        val pid = ArtifactSubmission.Id(nid)
        val p = f(pid)
        // Stored under the built value's own _id; the counter only advances here, so with nid 5
        // the next create gets 6.
        apply(g(p), ps.updated(p._id, p), nid + 1)

      case -\/(FindOneArtifactSubmission(id, f)) =>
        apply(f(ps.get(id)), ps, nid)

      case -\/(DeleteArtifactSubmission(p, a)) =>
        apply(a, ps - p._id, nid)

      case \/-(b) => (b, ps, nid)
    }
}
