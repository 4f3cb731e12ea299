/*
 * Renders the admin page listing plugins whose banner approval is pending. The apply method gets
 * an account from asAdminOrRedirect, builds plugin representations for it, and renders them into
 * the "admin.bannersToReview" section of the "admin/review-banners" page.
 */
package com.atlassian.marketplace.http
package site.admin

import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.rest.representations._
import com.atlassian.marketplace.http.site.Renderer
import com.atlassian.marketplace.model.{BannerPending, PluginQuery}
import com.atlassian.marketplace._
import scalaz.{Monad, StreamT}
import scalaz.syntax.monad._
import scalaz.std.option._

/**
 * The review banners page in the admin UI.
 */
object AdminReviewBanners {
  val pathTemplate = "/admin/review/banners"
  val url = pathTemplate
  
  def apply[M[+_]: Monad: Web: MAuth: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser: MVendor: Renderer]: M[String] = for {
    a <- asAdminOrRedirect[M]
    // toStream gathers the whole StreamT into one Stream in M, so rendering sees the complete
    // list.
    ps <- plugins[M](a).toStream
    page <- Renderer.renderPage[M]("admin/review-banners", 
      "bannersToReview" -> Renderer.renderSection[M]("admin.bannersToReview").apply(toSoyData("plugins" -> ps))
    )
  } yield page
  
  def plugins[M[+_]: Monad: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser: MVendor: Renderer](a: Account) =
    // Each plugin is paired with its latest version and represented with the account, and liftM
    // turns that single M value into a StreamT step.
    StreamT.fromStream(MPlugin.findAllPlugins[M](PluginQuery(bannerApproval = some(BannerPending))))
        .flatMap(p ⇒ RepresentationFactory.pluginAndVersionToRepresentor((p, p.latest)).representationM[M](some(a)).liftM[StreamT])
}
