/*
 * Handles a request to delete the marketing label named by the "name" parameter: after the admin
 * and CSRF checks it removes the label and its image file, stores an info flash message and
 * redirects to the labels page.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace.{MAuth, MFile, MMarketingLabel}
import com.atlassian.marketplace.http.{MClientSession, MFlashMessage, Web}
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.site.Csrf
import com.atlassian.marketplace.model.Image
import scalaz.Monad

import scalaz.syntax.monad._
import scalaz.syntax.std.option._

object AdminDeleteMarketingLabel {
  def apply[M[+_]: Monad: Web: MAuth: MClientSession: MFlashMessage: MMarketingLabel: MFile]: M[Unit] =
    for {
      account <- asAdminOrRedirect[M]
      key <- Web.firstRqParam("name").orPass
      _ <- Csrf.check(AdminMarketingLabels.url)
      // The label is fetched before removal so its image file name is still known afterwards.
      ml <- MMarketingLabel.findMarketingLabelByKey(key).orPass
      _ <- MMarketingLabel.removeMarketingLabelByKey(key)
      // the label's image file goes too, if it has one
      _ <- ml.image.cata((i: Image) => MFile.deleteFile(i.fileName), ().point[M])
      _ <- MFlashMessage.putFlashMessage("info", "Deleted label: " + key)
      _ <- Web.redirect(AdminMarketingLabels.url)
    } yield ()
}
