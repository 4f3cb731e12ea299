/*
 * Type class for filing an approval issue about a plugin version: given a context C, an IO action
 * yields either a service error or an optional created-issue result.
 */
package com.atlassian.marketplace.external.approvals

import com.atlassian.marketplace.external.ServiceError
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.rest.representations.Link
import com.atlassian.marketplace.model.{Plugin, PluginVersion}

import scalaz.{Kleisli, Validation}
import scalaz.effect.IO

trait ApprovalsJira[C] {
  def createApprovalIssue(a: Account, ppv: (Plugin, PluginVersion), links: List[Link]):
    Kleisli[IO, C, Validation[ServiceError, Option[IssueCreatedResult]]]
}

object ApprovalsJira {
  def apply[C: ApprovalsJira]: ApprovalsJira[C] = implicitly[ApprovalsJira[C]]
}
