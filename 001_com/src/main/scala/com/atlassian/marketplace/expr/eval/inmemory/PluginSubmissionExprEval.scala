package com.atlassian.marketplace.expr.eval.inmemory

import com.atlassian.marketplace.expr.{CreatePluginSubmission, DeletePluginSubmission,
  FindOnePluginSubmission, PluginSubmissionExpr, UpdatePluginSubmission}
import com.atlassian.marketplace.model.PluginSubmission

import scalaz.{Free, -\/, \/-}

/**
 * An interpreter for plugin submission expressions.
 *
 * To run the plugin submission DSL, we represent the mock data set simply as a map from IDs to submission objects.
 *
 * To "create" a submission, we generate the next ID in sequence (there is a next-ID counter in the state,
 * which increments every time we create a submission).
 */
object PluginSubmissionExprEval {
  /**
   * Runs a plugin submission expression using the supplied data set and initial "next ID" counter value.  This returns
   * a triple containing the result value, the updated data set (which may differ due to creates, updates, or deletes),
   * and the updated "next ID" value.
   *
   * @param e an expression object
   * @param ps0 the submission data set
   * @param nid0 the initial next-ID value
   * @tparam A the expression's return type
   * @return a triple of the result value, the updated data set, and the updated next-ID value
   */
  def apply[A](e: Free[PluginSubmissionExpr, A], ps0: Map[Long, PluginSubmission], nid0: Long): (A, Map[Long, PluginSubmission], Long) = {
    var result: Option[A] = None
    var ps = ps0
    var nid = nid0
    var e1 = e
    // Resuming one step per loop pass means a long chain of steps runs without deepening the call
    // stack.
    while (result.isEmpty) {
      e1.resume match {
        case -\/(ci: CreatePluginSubmission[Free[PluginSubmissionExpr, A]] @unchecked) =>
          // The ID comes from the counter before it is bumped, so with nid0 = 5 the first create
          // gets Id(5) and 6 is returned.
          val pid = PluginSubmission.Id(nid)
          val p = ci.f(pid)
          val next = ci.g(p)
          // Stored under whatever _id the built submission carries, which need not be pid.
          ps = ps + (p._id -> p)
          nid = nid + 1
          e1 = next

        case -\/(ui: UpdatePluginSubmission[Free[PluginSubmissionExpr, A]] @unchecked) =>
          val p = ui.p
          val n = ui.f(p)
          val next = ui.g(n)
          // Keyed by the original's _id, so if f changes the ID the new value stays under the old
          // key; an unknown submission is inserted.
          ps = ps + (p._id -> n)
          e1 = next

        case -\/(fi: FindOnePluginSubmission[Free[PluginSubmissionExpr, A]] @unchecked) =>
          // An unknown ID passes None on rather than failing.
          val p = ps.get(fi.id)
          e1 = fi.f(p)

        case -\/(di: DeletePluginSubmission[Free[PluginSubmissionExpr, A]] @unchecked) =>
          val next = di.a
          // Deleting an absent ID leaves the map unchanged.
          ps = ps - di.p._id
          e1 = next

        case \/-(a) =>
          result = Some(a)
      }
    }
    (result.get, ps, nid)
  }
}
