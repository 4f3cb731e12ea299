/*
 * Serves the pages and posts that create a vendor and edit its details. Both page handlers require
 * a signed-in account and render through page, which fills the form from the vendor's details and
 * lets the last request's parameters override them. Both post handlers run accountOrRedirect, then
 * the CSRF check, then save. save validates the five fields through details. A failure is flashed
 * and redirects back to the form; a success persists through MVendor, flashes the vendor's name
 * and redirects to the vendor's page.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.{MAuth, MConfig, MUser, MVendor}
import com.atlassian.marketplace.http.{MClientSession, MFlashMessage, Web, toSoyData}
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory.vendorToRepresentor
import com.atlassian.marketplace.http.site.{Csrf, FieldValidation, LastRequestParams, Renderer, accountOrRedirect}
import com.atlassian.marketplace.http.site.FieldValidation._
import com.atlassian.marketplace.model._
import java.util.Date
import scalaz.Monad
import scalaz.std.option._
import scalaz.syntax.monad._

/**
 * Creating a vendor, whose first user is its creator, and editing its details (VendorDetailsForm).
 */
object ManageVendorForm {
  val createPath = "/manage/vendors/create"
  val editPath = "/manage/vendors/:id/edit"
  /**
   * The string form of the id replaces the :id segment. The result is both the CSRF scope and the
   * redirect target after a failed edit.
   */
  def editUrl(id: Vendor.Id) = editPath.replace(":id", id.toString)

  def create[M[+_]: Monad: Web: MAuth: MFlashMessage: Renderer]: M[String] =
    accountOrRedirect[M] >> page[M]("manage/create-vendor", "createVendor", Map())

  def edit[M[+_]: Monad: Web: MAuth: MFlashMessage: MConfig: MUser: MVendor: Renderer]: M[String] =
    for {
      a <- accountOrRedirect[M]
      v <- ManageVendorById.editable[M](a)
      // The vendor as this account sees it, handed to both the section and the page under the
      // vendor attribute.
      rep <- v.representationM[M](some(a))
      p <- page[M]("manage/edit-vendor", "editVendor", Map("name" -> some(v.name), "email" -> some(v.email),
        "uri" -> v.uri.map(_.toString), "phone" -> v.phone, "otherContactDetails" -> v.otherContactDetails), "vendor" -> rep)
    } yield p

  private def page[M[+_]: Monad: MFlashMessage: Renderer](name: String, section: String, own: Map[String, Option[String]],
    attrs: (String, Any)*): M[String] =
    // Only defined values become field values, so an absent phone or URI is left out. The generic
    // last-request fields are appended after them, so they win on a shared key. attrs go into both
    // the section's data and the page's data.
    LastRequestParams.lastRqParams[M] >>= (l => Renderer.renderPage[M](name, (section -> Renderer.renderSection[M]("admin." + section)
      .apply(toSoyData(("fieldValues" -> (own.collect { case (k, Some(x)) => k -> x } ++ LastRequestParams.createGenericFormFields(l))) +: attrs: _*))) +: attrs: _*))

  def details[M[+_]: Monad: Web]: M[FieldValidation[VendorDetailsForm]] = {
    // Optional fields use their id as the display name and keep any given string unchanged.
    def optional(id: String) = validateOptionalM[M, String](id, id, "", some)
    ApplyM[M].map5(validateRequiredM[M]("name", "Name"), validateEmailAddress[M]("email", "Email"),
      validateOptionalUri[M]("uri", "Website"), optional("phone"), optional("otherContactDetails"))(VendorDetailsForm(_, _, _, _, _))
  }

  private def save[M[+_]: Monad: Web: MFlashMessage](back: String)(f: VendorDetailsForm => M[Vendor]): M[Unit] =
    // On a validation failure the failures are recorded and f never runs. On success the saved
    // vendor's name goes into the flash and its page is the redirect target.
    details[M] >>= (_.fold(FieldValidation.handleFailure[M](_) >> Web.redirect[M](back),
      d => f(d) >>= (v => MFlashMessage.putFlashMessage[M]("info", "Saved " + v.name) >> Web.redirect[M](ManageVendorById.url(v._id)))))

  /**
   * Only the five form fields and lastModified (now, by the acting user) change. Every other field
   * of v is kept, so the users and createdBy that postCreate sets survive.
   */
  private def fill(v: Vendor, d: VendorDetailsForm, a: User.Id) = v.copy(name = d.name, email = d.email, uri = d.uri,
    phone = d.phone, otherContactDetails = d.otherContactDetails, lastModified = some(Modification(new Date, a)))

  def postCreate[M[+_]: Monad: Web: MAuth: MClientSession: MFlashMessage: MVendor]: M[Unit] =
    for {
      a <- accountOrRedirect[M]
      _ <- Csrf.check[M](createPath)
      // The store supplies the new id. The creator becomes both createdBy and the only member of
      // users.
      _ <- save[M](createPath)(d => MVendor.createVendor[M](id => fill(Vendor(Vendor.Id(id), createdBy = a.user._id, name = d.name,
        email = d.email, users = List(a.user._id)), d, a.user._id)))
    } yield ()

  def postEdit[M[+_]: Monad: Web: MAuth: MClientSession: MFlashMessage: MVendor]: M[Unit] =
    for {
      a <- accountOrRedirect[M]
      v <- ManageVendorById.editable[M](a)
      _ <- Csrf.check[M](editUrl(v._id))
      // The old vendor and the filled one both go to updateVendor. The filled one is returned so
      // save can flash its name and redirect to it.
      _ <- save[M](editUrl(v._id))(d => { val n = fill(v, d, a.user._id); MVendor.updateVendor[M](v, n) >| n })
    } yield ()
}
