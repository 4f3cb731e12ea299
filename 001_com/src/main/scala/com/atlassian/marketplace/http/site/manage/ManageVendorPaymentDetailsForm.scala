/*
 * Serves the vendor payment-details form: the GET path shows the vendor's HAMS record as form
 * values, and the POST path validates the submitted fields and writes them to HAMS. Both paths
 * first resolve the account and an editable vendor before touching HAMS. The GET path overlays
 * parameters kept by LastRequestParams, which the POST path stores when HAMS rejects a save, so
 * the form comes back filled in. Each POST outcome ends in a redirect: back to this form on
 * failure, onward on success.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.{MAuth, MConfig, MHamlet, MUser, MVendor}
import com.atlassian.marketplace.external.hamlet.{HamsVendor, HamsVendorAddress, HamsVendorContact, HamsVendorPaymentProperties}
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory.vendorToRepresentor
import com.atlassian.marketplace.http.site.{Csrf, FieldValidation, FieldValidationFailure, LastRequestParams, Renderer, accountOrRedirect}
import com.atlassian.marketplace.http.site.FieldValidation._
import com.atlassian.marketplace.model._
import scalaz.Monad
import scalaz.std.option._
import scalaz.syntax.monad._
import scalaz.syntax.show._
import scalaz.syntax.validation._

object ManageVendorPaymentDetailsForm {
  val pathTemplate = "/manage/vendors/:id/paymentdetails"

  def url(id: Vendor.Id): String = pathTemplate.replace(":id", urlEncode(id.shows))

  /** The form's values for payment details held in HAMS. */
  def fields(h: HamsVendor): Map[String, String] = (List("address1" -> some(h.address.address1), "city" -> h.address.city,
    "postcode" -> h.address.postcode, "isoCountryCode" -> some(h.address.isoCountryCode), "email" -> h.contact.email,
    "firstName" -> h.contact.firstName, "lastName" -> h.contact.lastName, "accountName" -> h.paymentProperties.accountName,
    "accountNumberOrIban" -> h.paymentProperties.accountNumberOrIban, "swiftCode" -> h.paymentProperties.swiftCode,
    "bankName" -> h.paymentProperties.bankName, "taxId" -> h.paymentProperties.taxId) collect { case (k, Some(v)) => k -> v }).toMap

  /** The posted payment details; the street address and the country are required. */
  def details[M[+_]: Monad: Web]: M[FieldValidation[PaymentDetailsForm]] =
    // Only the address and country checks can fail; the third value always succeeds and holds
    // every first request parameter whose trimmed value is non-empty, so blank optional fields
    // come out as None from ps.get.
    ApplyM[M].map3(validateRequiredM[M]("address1", "Address"), validateRequiredM[M]("isoCountryCode", "Country"),
      Web.firstRqParams[M] map (_.filter(_._2.trim.nonEmpty).successNel[FieldValidationFailure])) { (a1, c, ps) =>
      // The second and fourth address arguments are always none, since the form posts nothing for
      // them.
      PaymentDetailsForm(HamsVendorAddress(a1, none, ps.get("city"), none, ps.get("postcode"), c),
        HamsVendorContact(ps.get("email"), ps.get("firstName"), ps.get("lastName")),
        HamsVendorPaymentProperties(accountName = ps.get("accountName"), accountNumberOrIban = ps.get("accountNumberOrIban"),
          swiftCode = ps.get("swiftCode"), bankName = ps.get("bankName"), taxId = ps.get("taxId")))
    }

  /** The vendor's payment details in HAMS, or the unavailable page when HAMS does not answer. */
  def apply[M[+_]: Monad: Web: MAuth: MFlashMessage: MConfig: MHamlet: MUser: MVendor: Renderer]: M[String] =
    for {
      a <- accountOrRedirect[M]
      v <- ManageVendorById.editable[M](a)
      rep <- v.representationM[M](some(a))
      from <- Web.firstRqParam[M]("fromPage")
      l <- LastRequestParams.lastRqParams[M]
      // A failed lookup renders the unavailable page. Otherwise h is an Option, and a missing
      // record gives an empty form. Remembered request values override stored HAMS values because
      // ++ keeps the right-hand entry on duplicate keys.
      p <- MHamlet.findHamsVendorById[M](v._id) >>= (_.fold(
        _ => Renderer.renderPage[M]("manage/vendor-payment-unavailable", "vendor" -> rep, "editVendorPaymentDetailsUnavailable" ->
          Renderer.renderSection[M]("admin.editVendorPaymentDetailsUnavailable").apply(toSoyData("vendor" -> rep))),
        h => Renderer.renderPage[M]("manage/vendor-payment", "vendor" -> rep, "editVendorPaymentDetails" ->
          Renderer.renderSection[M]("admin.editVendorPaymentDetails").apply(toSoyData("vendor" -> rep, "fromPage" -> from,
            "fieldValues" -> (h.map(fields).getOrElse(Map()) ++ LastRequestParams.createGenericFormFields(l)))))))
    } yield p

  /** Stores the payment details in HAMS, then returns to the page that sent the user here (`fromPage`) or the vendor. */
  def post[M[+_]: Monad: Web: MAuth: MClientSession: MFlashMessage: MHamlet: MVendor]: M[Unit] =
    for {
      a <- accountOrRedirect[M]
      v <- ManageVendorById.editable[M](a)
      // The CSRF check runs before any field is read or HAMS is called.
      _ <- Csrf.check[M](url(v._id))
      // Only paths starting with "/manage/" are kept, so "/manage/vendors/5" is honoured but
      // "/plugins/x" or a full external URL falls back to the vendor page.
      from <- Web.firstRqParam[M]("fromPage") map (_ filter (_ startsWith "/manage/"))
      f <- details[M]
      // On a HAMS error, the validation message is used if present, else a generic one. The
      // request params are stored so the form reappears with the user's input.
      _ <- f.fold(FieldValidation.handleFailure[M](_) >> Web.redirect[M](url(v._id)), d =>
        MHamlet.createOrUpdatePaymentDetails[M](HamsVendor(v._id, v.name, d.address, d.contact, d.paymentProperties), a.user) >>=
          (_.fold(e => MFlashMessage.putFlashMessage[M]("error", e.validationErrorOr("Unable to contact the payment system. Please try again later.")) >>
            LastRequestParams.handleLastRqParams[M] >> Web.redirect[M](url(v._id)),
          _ => MFlashMessage.putFlashMessage[M]("info", "Payment details saved") >> Web.redirect[M](from getOrElse ManageVendorById.url(v._id)))))
    } yield ()
}
