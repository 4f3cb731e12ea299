/*
 * Defines admin pages that consist only of a view whose own scripts fill in the content. Each
 * instance fixes a path, a view name and any extra view attributes.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace.MAuth
import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.http.site.Renderer
import scalaz.Monad
import scalaz.syntax.monad._

/**
 * The admin pages their own scripts fill: the view alone, for admins.
 */
sealed abstract class AdminScriptPage(val pathTemplate: String, page: String, attributes: (String, Any)*) {
  def apply[M[+_]: Monad: Web: MAuth: Renderer]: M[String] =
    // asAdminOrRedirect runs before anything is rendered. The instance's fixed attributes are
    // passed to the view unchanged.
    asAdminOrRedirect[M] >> Renderer.renderPage[M](page, attributes: _*)
}

object AdminDownloadStats extends AdminScriptPage("/admin/stats/downloads", "stats/downloads")
object AdminPluginStats extends AdminScriptPage("/admin/stats/plugins", "stats/plugins")
object AdminLabels extends AdminScriptPage("/admin/labels", "admin/labels", "manageLabels" -> "")
