/*
 * Handles the admin form post that edits a marketing label. It requires an admin, reads the label
 * key, checks the CSRF token, loads the stored label and builds an edited copy from the request
 * fields. On failure it records the field errors and redirects back to the edit form. On success
 * it saves the label and any new sidebar image, sets a flash message, and redirects to the label
 * list.
 */
package com.atlassian.marketplace.http.site.admin

import scalaz.Monad
import scalaz.effect.MonadIO
import scalaz.syntax.monad._
import scalaz.syntax.std.option._
import com.atlassian.marketplace.model.MarketingLabel
import com.atlassian.marketplace.{MFile, MAuth, MMarketingLabel}
import com.atlassian.marketplace.http.{WebUpload, MFlashMessage, Web, MClientSession, UploadedFile}
import com.atlassian.marketplace.http.site.{Csrf, FieldValidation}

/***
 * Handle form submission of marketingLabel edit
 */
object AdminUpdateMarketingLabel {
  import Web._
  import WebUpload._
  import FieldValidation._
  import MMarketingLabel._
  import MFile._
  import MFlashMessage._

  def apply[M[+_]: MonadIO: Web: WebUpload: MAuth: MClientSession: MFlashMessage: MFile: MMarketingLabel]: M[Unit] = {
    for {
      _ <- asAdminOrRedirect
      key <- firstRqParam("key").orPass
      // The CSRF check is tied to this label's edit-form URL, so the token must match the page for
      // the same key.
      _ <- Csrf.check(AdminEditMarketingLabelForm.url(key))
      oldLabel <- findMarketingLabelByKey(key).orPass
      validatedLabel <- validate(oldLabel)
      _ <- validatedLabel.fold(
        fail = msgs => FieldValidation.handleFailure(msgs) >> redirect(AdminEditMarketingLabelForm.url(key)),
        succ = (u) => update(oldLabel, u)
      )
      _ <- redirect(AdminMarketingLabels.url)
    } yield ()
  }

  private def validate[M[+_]: Monad: Web](o: MarketingLabel): M[FieldValidation[MarketingLabel]] =
    // `display` is read outside the required-field checks, so it can never cause a validation
    // failure.
    firstBooleanRqParam("display") >>= { display =>
      // The copy is built only when all three required fields validate. It keeps every other field
      // of the stored label `o`.
      ApplyM[M].map3(
        validateRequiredM("label", "Label name"),
        validateRequiredM("description", "Description"),
        validateRequiredIntM("order", "Sort order")
      ) {
        (label, description, order) => o.copy(name = label, description = description, order = order, display = display)
      }
    }

  private def update[M[+_]: MonadIO: Web: WebUpload: MFlashMessage: MMarketingLabel: MFile](o: MarketingLabel,
                                                                                            n: MarketingLabel): M[Unit] =
    for {
      // The label row is saved before the image is handled.
      _ <- updateMarketingLabel(o, n)
      _ <- updateImage(o, n)
      _ <- putFlashMessage("info", "Successfully updated marketing label")
    } yield ()

  private def updateImage[M[+_]: MonadIO: Web: WebUpload: MMarketingLabel: MFile](o: MarketingLabel, n: MarketingLabel): M[Unit] =
    for {
      // A zero-byte upload, such as a form sent with no file chosen, counts as no image.
      imageFile <- rqFilePart("sidebarImage").map { f => f.filter(_.size > 0) }
      _ <- imageFile.cata(none = ().point[M], some = { (f: UploadedFile) =>
         // The new image is added first. The old file is deleted only when a replacement was
         // uploaded and the stored label had an image.
         addSidebarImage(n, f) >> o.image.cata(none = ().point[M], some = image => deleteFile(image.fileName))
      })
    } yield ()
}
