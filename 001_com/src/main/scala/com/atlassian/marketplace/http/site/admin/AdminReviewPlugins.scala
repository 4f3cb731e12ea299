/*
 * Renders the admin page for reviewing submitted plugins. It gets an admin value, then fetches
 * three plugin lists with it and sorts each one with the private ordering. Each list is rendered
 * through the same pluginsToReview section into its own slot of the page.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace.MApplication
import com.atlassian.marketplace.MApplicationPlugins
import com.atlassian.marketplace.MAuth
import com.atlassian.marketplace.MConfig
import com.atlassian.marketplace.MDownloadTally
import com.atlassian.marketplace.MPlugin
import com.atlassian.marketplace.MUser
import com.atlassian.marketplace.MVendor
import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.http.rest.representations.PluginSummaryRep
import com.atlassian.marketplace.http.site.Renderer
import com.atlassian.marketplace.http.toSoyData
import scalaz.Order
import scalaz.syntax.bind._
import scalaz.Monad

object AdminReviewPlugins {
  val pathTemplate = "/admin/review/plugins"

  /**
   * The path has no placeholders, so the link target is the template itself.
   */
  val url = pathTemplate

  // most recently modified plugins first
  private implicit val sortOrder: Ordering[PluginSummaryRep] = Order.orderBy((p: PluginSummaryRep) => p.lastModified.map(_.date))(Order.fromScalaOrdering).toScalaOrdering.reverse

  /**
   * Reversing Scala's Option ordering puts plugins with a lastModified date first, newest first,
   * and those without one last. The false query fills pluginsToReviewPlugin, and the true query
   * fills pluginsToReviewMarketplaceAndPlugin.
   */
  def apply[M[+_]: Monad: Web: MAuth: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser: MVendor: Renderer]: M[String] =
    for {
      a <- asAdminOrRedirect
      m <- submittedMarketplaceApprovalOnly(a)
      p <- submittedPluginApprovalWithType(a, false)
      b <- submittedPluginApprovalWithType(a, true)
      page <- Renderer.renderPage("admin/review-plugins",
        "pluginsToReviewMarketplace" -> Renderer.renderSection[M]("admin.pluginsToReview").apply(toSoyData("plugins" -> m.sorted)),
        "pluginsToReviewMarketplaceAndPlugin" -> Renderer.renderSection[M]("admin.pluginsToReview").apply(toSoyData("plugins" -> b.sorted)),
        "pluginsToReviewPlugin" -> Renderer.renderSection[M]("admin.pluginsToReview").apply(toSoyData("plugins" -> p.sorted)))
    } yield page
}
