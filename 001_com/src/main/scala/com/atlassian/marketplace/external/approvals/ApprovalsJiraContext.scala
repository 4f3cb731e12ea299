/*
 * Connects the HTTP client to the ApprovalsJira type class. The context holds one client built
 * from config, and the implicit instance routes each call through wrapClient with a label naming
 * the method, the user and the plugin.
 */
package com.atlassian.marketplace.external.approvals

import com.atlassian.marketplace.ApprovalsJiraConfig
import com.atlassian.marketplace.external.{ServiceContext, ServiceWrapper}
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.rest.representations.Link
import com.atlassian.marketplace.model.{Plugin, PluginVersion}

import scalaz.effect.IO

case class ApprovalsJiraContext(client: ApprovalsJiraClient) extends ServiceContext[ApprovalsJiraClient] {
  def serviceName = "ApprovalsJira"
}

object ApprovalsJiraContext {
  import scalaz.Scalaz._

  /**
   * Implicit conversion from config to an IO that builds the context; the client is constructed
   * only when the IO runs.
   */
  implicit def init(config: ApprovalsJiraConfig): IO[ApprovalsJiraContext] =
    IO { ApprovalsJiraContext(ApprovalsJiraClient(config)) }

  def withApprovalsJiraContext[A](config: ApprovalsJiraConfig)(f: ApprovalsJiraContext => IO[A]): IO[A] =
    ApprovalsJiraContext.init(config) flatMap f

  implicit val ApprovalsJiraImpl = new ApprovalsJira[ApprovalsJiraContext] with ServiceWrapper[ApprovalsJiraContext, ApprovalsJiraClient] {

    def createApprovalIssue(a: Account, ppv: (Plugin, PluginVersion), links: List[Link]) =
      wrapClient(_.createApprovalIssue(a, ppv, links),
        () => "createApprovalIssue(%s,%s)".format(a.user.shows, ppv._1.name.shows))

  }

}
