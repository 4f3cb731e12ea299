/*
 * Drives a multi-step add-on listing over a stored plugin submission. The create form makes the
 * submission and redirects to its details step. step shows each later step and postStep saves it.
 * Both read the step from the URL and load the submission only if the signed-in user may edit it.
 * A successful save moves on in the order details, version, pricing, payment.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.{MApplication, MAuth, MConfig, MHamlet, MPluginSubmission, MUser, MVendor}
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.external.hamlet.HamsPricing
import com.atlassian.marketplace.http.{MClientSession, MFlashMessage, Web, toSoyData}
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory.vendorToRepresentor
import com.atlassian.marketplace.http.site.{Csrf, FieldValidation, FieldValidationFailure, LastRequestParams, Renderer, accountOrRedirect}
import com.atlassian.marketplace.http.site.FieldValidation._
import com.atlassian.marketplace.model._
import java.util.Date
import scalaz.Monad
import scalaz.std.option._
import scalaz.syntax.monad._
import scalaz.syntax.show._
import scalaz.syntax.std.boolean._
import scalaz.syntax.std.option._
import scalaz.syntax.validation._

/**
 * Listing an add-on step by step, kept as a PluginSubmission: the basic information (vendor, marketplace type, the
 * agreement), then the add-on's details, its first version, its prices and the vendor's payment details.
 */
object ManageAddOnListing {
  val pathTemplate = "/manage/addons/create"
  val stepTemplate = "/manage/addons/:id/:step"
  /**
   * Builds a step's address from the submission id and step name. For example, url(42, "version")
   * gives /manage/addons/42/version, which stepTemplate matches.
   */
  def url(id: Long, step: String) = "/manage/addons/" + id + "/" + step

  /**
   * Renders a view under manage/addons, with a Soy section from the admin namespace placed first
   * among its attributes under the name attr. The data goes only to the Soy section.
   */
  private def show[M[+_]: Renderer](page: String, attr: String, section: String, attrs: (String, Any)*)(data: (String, Any)*) =
    Renderer.renderPage[M]("manage/addons/" + page, (attr -> Renderer.renderSection[M]("admin." + section).apply(toSoyData(data: _*))) +: attrs: _*)

  /**
   * Renders the basic information form with the current user's vendor data and the form fields
   * LastRequestParams kept. Unlike post, it does not call accountOrRedirect.
   */
  def apply[M[+_]: Monad: Web: MAuth: MFlashMessage: MVendor: Renderer]: M[String] =
    for {
      vs <- getVendorSoyDataForCurrentUser[M]
      l <- LastRequestParams.lastRqParams[M]
      p <- show[M]("basic-info", "basicInfo", "basicInfo")("vendors" -> vs, "fieldValues" -> LastRequestParams.createGenericFormFields(l))
    } yield p

  def post[M[+_]: Monad: Web: MAuth: MClientSession: MFlashMessage: MVendor: MPluginSubmission]: M[Unit] =
    for {
      a <- accountOrRedirect[M]
      _ <- Csrf.check[M](pathTemplate)
      // The three checks run together, so every failure is reported. The tuple carries the vendor,
      // the parsed marketplace type and whether the agreement was accepted.
      v <- ApplyM[M].map3(validateVendorParam[M](a), validateRequiredAndM[M, MarketplaceType]("marketplaceType", "Marketplace Type",
        "must be valid", MarketplaceType.parse), BasicPluginVersionInfo.validatePublisherAgreementAcceptance[M](a))((_, _, _))
      // On failure, handleFailure runs before the redirect back to the create form. On success,
      // the store supplies the new id to the submission constructor. An acceptance stamped with
      // the current time, the user and the current agreement URI is recorded only when the
      // agreement was accepted; otherwise the list is empty.
      _ <- v.fold(FieldValidation.handleFailure[M](_) >> Web.redirect[M](pathTemplate), { case (vendor, t, agreed) =>
        MPluginSubmission.createPluginSubmission[M](PluginSubmission(_, a.user._id, t, vendor._id, acceptedAgreements =
          agreed.option(AgreementAcceptance(new Date, a.user._id, AgreementAcceptance.currentUri)).toList)) >>=
          (s => Web.redirect[M](url(s._id, "details")))
      })
    } yield ()

  /**
   * Loads the submission named by the id parameter for this account. The route passes when the id
   * parameter yields no long, no submission has that id, or the account may not edit it.
   */
  private def submission[M[+_]: Monad: Web: MPluginSubmission](a: Account): M[PluginSubmission] =
    Web.firstLongRqParam[M]("id").orPass >>= (id =>
      MPluginSubmission.findPluginSubmission[M](id).map(_ filter (User.canEditPluginSubmission(a, _))).orPass)

  /** The price tiers of the application the version is first compatible with, if HAMS has them. */
  private def appPricing[M[+_]: Monad: MApplication: MHamlet](s: PluginSubmission): M[Option[HamsPricing]] =
    // Gives none when there are no version details, no compatibilities, no application with the
    // first compatibility's id, or no pricing for that application's key. toOption turns a failed
    // pricing lookup into none.
    s.versionDetails.flatMap(_.compatibilities.headOption).cata(c => MApplication.findApplicationById[M](c.application) >>=
      (_.cata(app => MHamlet.requirePricingByKey[M](app.key) map (_.toOption), none.point[M])), none.point[M])

  def step[M[+_]: Monad: Web: MAuth: MFlashMessage: MApplication: MConfig: MHamlet: MPluginSubmission: MUser: MVendor: Renderer]: M[String] =
    for {
      a <- accountOrRedirect[M]
      s <- submission[M](a)
      fv <- LastRequestParams.lastRqParams[M] map LastRequestParams.createGenericFormFields
      // Attribute for the pricing pages; it stays empty until the details step has been saved.
      name = "addonName" -> s.addOnDetails.map(_.name).getOrElse("")
      p <- Web.firstRqParam[M]("step") >>= {
        case Some("details") => show[M]("addon-details", "addOnDetails", "addOnDetails")("id" -> s._id, "fieldValues" -> fv)
        case Some("version") => show[M]("version-details", "manageVersion", "manageVersion")("id" -> s._id,
          "fieldValues" -> (Map("marketplaceType" -> s.marketplaceType.shows) ++ fv))
        // With pricing, the page lists each tier's id, unit count, unit description and USD
        // amount. Without pricing, the pricing-unavailable page is shown instead.
        case Some("pricing") => appPricing[M](s) >>= (_.cata(h => show[M]("pricing", "pricing", "addOnPricing", name)("id" -> s._id,
          "items" -> h.item.map(i => Map("id" -> i.id, "unitCount" -> i.unitCount, "unitDescription" -> i.unitDescription,
            "usdAmount" -> i.usdAmount))), show[M]("pricing-unavailable", "pricingUnavailable", "addOnPricingUnavailable", name)("id" -> s._id)))
        // The route passes unless the vendor exists. If the vendor lookup fails, the unavailable
        // page is shown. Otherwise any stored payment details prefill the form, and values from
        // the last request take precedence.
        case Some("payment") => MVendor.findVendor[M](s.vendorId).orPass >>= (_.representationM[M](some(a))) >>= (rep =>
          MHamlet.findHamsVendorById[M](s.vendorId) >>= (_.fold(
            _ => show[M]("payment-details-unavailable", "paymentDetailsUnavailable", "paymentDetailsUnavailable", "vendor" -> rep)("vendor" -> rep),
            h => show[M]("payment-details", "paymentDetails", "paymentDetails", "vendor" -> rep)("id" -> s._id,
              "fieldValues" -> (h.map(ManageVendorPaymentDetailsForm.fields).getOrElse(Map()) ++ fv)))))
        // A missing or unknown step name makes the route pass.
        case _ => Web.pass[M]
      }
    } yield p

  def postStep[M[+_]: Monad: Web: MAuth: MClientSession: MFlashMessage: MApplication: MHamlet: MPluginSubmission: MUser]: M[Unit] = {
    // Saves one step. A validation failure is handled and redirects back to the same step. A
    // success stores the submission that f builds, flashes done (Saved by default) and redirects
    // to next.
    def store[A](s: PluginSubmission, step: String, next: String, done: String = "Saved")(v: M[FieldValidation[A]])(f: A => PluginSubmission) =
      v >>= (_.fold(FieldValidation.handleFailure[M](_) >> Web.redirect[M](url(s._id, step)), x =>
        MPluginSubmission.updatePluginSubmission[M](s, f(x)) >> MFlashMessage.putFlashMessage[M]("info", done) >> Web.redirect[M](next)))
    for {
      a <- accountOrRedirect[M]
      s <- submission[M](a)
      step <- Web.firstRqParam[M]("step").orPass
      // The step's own URL is given to the CSRF check, just as the create form passes
      // pathTemplate.
      _ <- Csrf.check[M](url(s._id, step))
      // A single modification stamp, with the current time and user, is used by whichever step is
      // saved.
      mod = some(Modification(new Date, a.user._id))
      _ <- step match {
        case "details" => store[AddOnDetailsForm](s, step, url(s._id, "version"))(ApplyM[M].map5(validateRequiredM[M]("name", "Name"),
          validateRequiredM[M]("addOnKey", "Add-on Key"), validateRequiredM[M]("summary", "Summary"),
          validateRequiredM[M]("description", "Description"), validateCategories[M])((n, k, sm, d, cs) => AddOnDetailsForm(n, k, sm, d, categories = cs)))(
          d => s.copy(addOnDetails = some(d), lastModified = mod))
        // A saved version always gets the never auto-update strategy, whatever the form sent. The
        // other fields come from the basic version info, the release links and the parsed
        // compatibilities.
        case "version" => store[VersionDetailsForm](s, step, url(s._id, "pricing"))(ApplyM[M].map3(BasicPluginVersionInfo.validate[M](a),
          validateReleaseLinks[M], parseCompatibilities[M]("compatibilityJson", "compatible-applications", "Product Compatibility")) {
          (i, links, cs) => VersionDetailsForm(i.versionNumber, i.buildNumber, i.marketplaceInfo.pluginSystemVersion,
            i.marketplaceInfo.deployable, (AutoUpdateNever: AutoUpdateStrategy).shows, i.marketplaceInfo.supportType, i.releaseDate,
            i.marketplaceInfo.stableRelease, i.releaseSummary, i.license, links, cs)
        })(d => s.copy(versionDetails = some(d), lastModified = mod))
        // Each tier's price is read from a parameter named by the tier's id. foldRight keeps the
        // tiers in order and collects every failure. An absent expert discount opt-in counts as
        // false and is stored negated. Without pricing, nothing is saved and the user goes
        // straight to the payment step.
        case "pricing" => appPricing[M](s) >>= (_.cata(h => store[PricingDetailsForm](s, step, url(s._id, "payment"))(ApplyM[M].map2(
          h.item.foldRight(List.empty[PricingDetailsFormItem].successNel[FieldValidationFailure].point[M])((i, l) =>
            ApplyM[M].map2(validateRequiredFloatM[M](i.id.toString, "Price"), l)(PricingDetailsFormItem(i.id, _) :: _)),
          validateOptionalBooleanM[M]("expertDiscountOptIn", "Expert discount"))((is, o) => PricingDetailsForm(is, !o.getOrElse(false))))(
          d => s.copy(pricingDetails = some(d), lastModified = mod)), Web.redirect[M](url(s._id, "payment"))))
        // The last step sends the user to the vendor's manage page with the submission message
        // instead of Saved.
        case "payment" => store[PaymentDetailsForm](s, step, ManageVendorById.url(Vendor.Id(s.vendorId)), "Your add-on listing has been submitted")(ManageVendorPaymentDetailsForm.details[M])(
            d => s.copy(paymentDetails = some(d), lastModified = mod))
        case _ => Web.pass[M]
      }
    } yield ()
  }
}
