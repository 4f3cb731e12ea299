/*
 * Builds the admin landing page: once the caller is confirmed as an admin, it fetches three lists
 * of pending approvals and renders the admin/index template with only their sizes as counts.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace._
import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.http.site.Renderer
import scalaz.Monad
import scalaz.syntax.monad._

object Admin {
  def apply[M[+_]: Monad: Web: MAuth: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser: MVendor: Renderer]: M[String] =
    for {
      account <- asAdminOrRedirect
      onlyApprovals <- submittedMarketplaceApprovalOnly(account)
      pluginApprovals <- submittedPluginApprovalWithType(account, false)
      // Same query with the flag set to true; its result fills the both-approvals count, while the
      // false call fills the plugin-only count.
      bothApprovals <- submittedPluginApprovalWithType(account, true)
      page <- Renderer.renderPage(
        "admin/index",
        "marketplaceApprovalOnlyToReview"  -> onlyApprovals.size,
        "pluginApprovalOnlyToReview" -> pluginApprovals.size,
        "bothApprovalsToReview"            -> bothApprovals.size
      )
    } yield page
}
