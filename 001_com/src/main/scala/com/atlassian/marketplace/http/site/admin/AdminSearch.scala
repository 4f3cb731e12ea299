/*
 * Renders an admin search page for plugins, users or vendors after an admin check, each case
 * object choosing its label and Soy section.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace.MAuth
import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.http.site.Renderer
import com.google.template.soy.data.SoyMapData
import scalaz.Monad
import scalaz.syntax.monad._

trait AdminSearch {
  /**
   * The match on this runs as each object is initialised, so any other AdminSearch subtype would
   * throw MatchError here.
   */
  val searchType = this match {
    case AdminPluginSearch => "Plugins"
    case AdminUserSearch   => "Users"
    case AdminVendorSearch => "Vendors"
  }

  val section = this match {
    case AdminPluginSearch => "admin.adminPluginSearch"
    case AdminUserSearch   => "admin.adminUserSearch"
    case AdminVendorSearch => "admin.adminVendorSearch"
  }

  /**
   * The for-comprehension renders the page only after the admin step yields an account.
   */
  def apply[M[+_]: Monad: Web: MAuth: Renderer]: M[String] =
    for {
      account ← asAdminOrRedirect[M]
      page ← Renderer.renderPage[M]("admin/search",
        "searchType" → searchType,
        "adminSearch" → Renderer.renderSection[M](section).apply(new SoyMapData())
      )
    } yield page
}

case object AdminPluginSearch extends AdminSearch
case object AdminUserSearch extends AdminSearch
case object AdminVendorSearch extends AdminSearch
