/*
 * Builds an ApprovalsJira instance for context B from one for A, by mapping B to A before running
 * A's action.
 */
package com.atlassian.marketplace.external.approvals

import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.rest.representations.Link
import com.atlassian.marketplace.model.{Plugin, PluginVersion}

import scalaz.Kleisli

trait DeriveApprovalsJira[B, A] extends ApprovalsJira[B] {
  def A: ApprovalsJira[A]
  def derive: B => A

  def createApprovalIssue(a: Account, ppv: (Plugin, PluginVersion), links: List[Link]) =
    // derive is applied on every run, so each call converts its B afresh before delegating.
    Kleisli { b: B =>
      A.createApprovalIssue(a, ppv, links).run(derive(b))
    }
}

object DeriveApprovalsJira {
  def apply[A, B](f: B => A)(implicit A0: ApprovalsJira[A]): ApprovalsJira[B] =
    new DeriveApprovalsJira[B, A] {
      val A = A0
      val derive = f
    }
}
