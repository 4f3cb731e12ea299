/*
 * Edits an existing application, found by the "oldKey" request parameter, from an admin form post.
 * After the admin and CSRF checks, the form fields are validated into AppData, which keeps the
 * application's current key. That data is copied onto the found application, then either the
 * failures are handled or the update is saved, and the flow ends with a redirect to the admin
 * applications page.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace.http.site.{FieldValidationFailure, Csrf}
import Csrf.check
import com.atlassian.marketplace.http._
import Web.toWebOptionOps
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.{MAuth, MApplication}
import MApplication._
import com.atlassian.marketplace.http.site.FieldValidation._
import scalaz.{ValidationNel, NonEmptyList, Validation, Monad}
import scalaz.syntax.validation._
import scalaz.syntax.monad._

object EditApplicationByKey {
  def apply[M[+_] : Monad : Web : MClientSession : MFlashMessage : MAuth : MApplication]: M[Unit] =
    for {
      _ ← asAdminOrRedirect
      _ ← check(AdminApps.url)
      app ← Web.firstRqParam("oldKey").orPass >>= (findApplicationByKey(_).orPass)
      moddedApp ← modify(app)
      _ ← moddedApp.fold(
        fails ⇒ handleFailure(fails),
        updated ⇒ updateApplication(app, updated)
      )
      _ ← Web.redirect(AdminApps.url)
    } yield ()

  private def modify[M[+_] : Monad : Web](app: Application): M[Validation[NonEmptyList[FieldValidationFailure], Application]] =
    for {
      appData ← validateAppDataWithKey(app.key)
    } yield appData.map { data ⇒ mod(app, data) }

  def validateAppDataWithKey[M[+_] : Monad : Web](key: String): M[ValidationNel[FieldValidationFailure, AppData]] =
    // Runs all five validations and gathers every field failure into one NonEmptyList. The key is
    // not read from the form, so that slot always succeeds.
    ApplyM[M].map5(
      validateRequiredM("name", "Name"),
      validateRequiredM("introduction", "Introduction"),
      key.success[NonEmptyList[FieldValidationFailure]].point[M],
      validateRequiredIntM("sortorder", "Sort order"),
      validateRequiredAndM("publishedStatus", "Published status", "must be valid", ApplicationStatus.parse(_))
    ) { AppData(_, _, _, _, _) }

  /**
   * Only these four fields change, and the key is kept. A submitted sort order of 3 is stored as
   * order 4.
   */
  private def mod(a: Application, d: AppData): Application =
    a.copy(
      order = d.sortOrder + 1,
      name = d.name,
      introduction = d.introduction,
      status = d.status
    )
}
