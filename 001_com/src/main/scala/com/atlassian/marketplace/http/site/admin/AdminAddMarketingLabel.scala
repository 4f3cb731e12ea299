/*
 * Creates a marketing label from an admin form post, then redirects to the label list. It requires
 * an admin account and a CSRF check, then validates the form into a label builder, and creates the
 * label only if validation succeeds. Otherwise it passes the failure to handleFailure. A non-empty
 * sidebar image is attached only when a label was created.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace.{MAuth, MFile, MMarketingLabel}
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.http.site

import scalaz.Monad
import scalaz.effect.MonadIO
import scalaz.std.option._
import scalaz.syntax.monad._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}

object AdminAddMarketingLabel {
  import site.FieldValidation._

  def apply[M[+_]: MonadIO: Web: WebUpload: MClientSession: MFlashMessage: MAuth: MFile: MMarketingLabel]: M[Unit] = {
    for {
      account <- asAdminOrRedirect[M]
      valid <- site.Csrf.check[M](AdminMarketingLabels.url)
      v <- makeValidatedLabel[M]
      label <- v.fold(
        fail => for {_ <- handleFailure[M](fail)} yield none,
        succ => MMarketingLabel.createMarketingLabel(succ) map (some(_)))
      // an empty upload counts as no image
      file <- WebUpload.rqFilePart("sidebarImage") map (_ filter (_.size > 0))
      // <**> calls addSidebarImage only when both the label and the file are present, and sequence
      // runs that step inside M.
      file <- (label <**> file)(addSidebarImage(_, _)).sequence
      _ <- Web.redirect(AdminMarketingLabels.url)
    } yield ()
  }

  /**
   * The result still needs the label's id, and the display flag is read without validation.
   */
  def makeValidatedLabel[M[+_]: Monad: Web]: M[FieldValidation[MarketingLabel.Id => MarketingLabel]] =
    Web.firstBooleanRqParam("display") >>= (display =>
      (ApplyM[M].map3(
        validateRequiredM("label", "Label name"),
        validateRequiredM("description", "Description"),
        validateRequiredIntM("order", "Sort order"))
        { (label, description, order) => (id: MarketingLabel.Id) =>
        MarketingLabel(
          id,
          name = label,
          description = description,
          order = order,
          display = display)
      }))
}
