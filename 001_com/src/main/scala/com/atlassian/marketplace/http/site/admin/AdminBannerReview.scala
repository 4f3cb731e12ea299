package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace.http.site.Csrf
import com.atlassian.marketplace.http.{MClientSession, MFlashMessage, urlEncode, Web}
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.{MAuth, MPlugin}
import scalaz.Monad
import scalaz.std.option.some
import scalaz.syntax.monad._
import scalaz.syntax.show._
import scalaz.syntax.std.option._

sealed trait AdminBannerReview {
  /**
   * Adding a third case object needs a branch here and in approval; otherwise construction throws
   * MatchError.
   */
  val pathTemplate: String = this match {
    case AdminApproveBanner => "/admin/review/banners/approve/:id"
    case AdminRejectBanner => "/admin/review/banners/reject/:id"
  }

  final def url(key: String): String =
    // The key is URL-encoded so reserved characters stay inside the single path segment.
    pathTemplate.replace(":id", urlEncode(key))

  final def apply[M[+_]: Monad: Web: MClientSession: MFlashMessage: MAuth: MPlugin]: M[Unit] =
    for {
      // The admin and CSRF checks come first, so the lookup and banner update only happen after them.
      _ <- asAdminOrRedirect[M]
      _ <- Csrf.check[M](AdminReviewBanners.url)
      p <- Web.firstRqParam[M]("id").orPass >>= (id => MPlugin.findPluginByKey[M](id).orPass)
      _ <- updateBanner(p, approval)
      _ <- Web.redirect[M](AdminReviewBanners.url)
    } yield ()

  private val approval = this match {
    case AdminApproveBanner => BannerApproved
    case AdminRejectBanner => BannerRejected
  }

  // Plugins without a banner are left unchanged.
  private def updateBanner[M[+_]: Monad: MPlugin](p: Plugin, approval: BannerApproval): M[Unit] =
    p.banner.cata(b => {
      val newBanner = b.copy(approved = approval)
      MPlugin.updatePlugin[M](p, p.copy(banner = some(newBanner)))
    }, ().point[M])
}

case object AdminApproveBanner extends AdminBannerReview
case object AdminRejectBanner extends AdminBannerReview
