package com.atlassian.marketplace.http.site.manage

import java.util.Date

import com.atlassian.marketplace.{ LensToLensExtra, MApprovals, MAuth, MDownloadTally, MEmail, MHamlet, MConfig, MPlugin, MSearch, MVendor }
import com.atlassian.marketplace.external.ServiceError
import com.atlassian.marketplace.external.hamlet.{ HamsAddOnPricingItem, HamsAddOn, HamsPricing, HamsProduct }
import com.atlassian.marketplace.http.{ MClientSession, MFlashMessage, Web }
import Web._
import com.atlassian.marketplace.http.site._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.auth.Account
import FieldValidation._

import scalaz.{ Monad, Scalaz }
import scalaz.std.option._
import scalaz.std.string._
import scalaz.syntax.monad._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}
import scalaz.syntax.equal._
import scalaz.syntax.validation._
import scalaz.syntax.std.option._

object ManageUpdatePlugin {
  def apply[M[+_]: Monad: Web: MAuth: MClientSession: MFlashMessage: MConfig: MApprovals: MDownloadTally: MEmail: MHamlet: MPlugin: MSearch: MVendor: Renderer]: M[Unit] =
    for {
      a <- accountOrRedirect[M]
      key <- firstRqParam[M]("key").orPass
      // The CSRF token is checked against the edit form URL before the plugin is loaded or
      // changed.
      _ <- Csrf.check[M](ManagePluginEditForm.url(key))
      p <- MPlugin.findPluginByKey[M](key).orPass
      _ <- User.canEditPluginM[M, Plugin](a, p) >>= (passUnless[M](_))
      mkt = Plugin.hasMarketplaceEnabledVersion(p)
      // Pricing is fetched only for add-ons with a marketplace-enabled version; otherwise None is
      // wrapped as a success so the update still runs.
      pricing <- if (mkt) MHamlet.findPricingByKey[M](key) else none.success[ServiceError].point[M]
      _ <- pricing.fold(serviceError[M](p.pluginKey, _), validateAndUpdatePlugin[M](p, _, a))
    } yield ()

  def validateAndUpdatePlugin[M[+_]: Monad: Web: MConfig: MApprovals: MDownloadTally: MEmail: MFlashMessage: MHamlet: MPlugin: MSearch: MVendor: Renderer](
    p: Plugin,
    pricing: Option[HamsPricing],
    a: Account): M[Unit] =
    updatePlugin[M](p, a) >>= {
      _.fold(
        errors => FieldValidation.handleFailure[M](errors) >> Web.redirect[M](ManagePluginEditForm.url(p.pluginKey)),
        np => doUpdate[M](p, np, pricing, a)
      )
    }

  private def updatePlugin[M[+_]: Monad: Web: MVendor](
    p: Plugin,
    a: Account): M[FieldValidation[Plugin]] =
    FieldValidation.ApplyM[M].map6(
      validateRequiredM[M]("name", "Add-on Name"),
      validateRequiredM[M]("summary", "Summary"),
      validateCategories,
      validatePluginLinks,
      validateGoogleAnalyticsParam,
      validateVendorParam(a)
    )(modifyPlugin[M](p, a) _).map(_.sequence).join

  def modifyPlugin[M[+_]: Monad: Web](p: Plugin, a: Account)(
    name: String,
    summary: String,
    categories: List[String],
    links: PluginLinks,
    googleAnalytics: Option[String],
    vendor: Vendor): M[Plugin] =
    for {
      description <- firstRqParam[M]("description")
      approval <- firstBooleanRqParam[M]("approval")
      codegeist <- firstBooleanRqParam[M]("codegeist2012Entry")
      // Only admins may change marketing labels, and duplicates are dropped; for other users the
      // stored labels are kept.
      labels <- if (a.isAdmin) rqParam[M]("marketingLabels").map(_.distinct)
      else p.marketingLabels.point[M]
      mod = for {
        _ <- Plugin.name := name
        _ <- Plugin.vendorId := vendor._id
        _ <- Plugin.categories :=? some(categories)
        _ <- Plugin.summary := some(summary)
        // A description that fails sanitizing is stored as None, which clears it.
        _ <- Plugin.description := (description >>= (ContentSanitizer.sanitize(_).toOption))
        _ <- Plugin.googleAnalyticsId := googleAnalytics
        _ <- Plugin.links := links
        _ <- Plugin.lastModified := some(new Modification(new Date, a.user._id))
        // An unchecked approval box keeps the current approval state rather than resetting it.
        _ <- Plugin.approval := (if (approval) PluginSubmitted else p.approval)
        _ <- Plugin.draftHamsAddOn := p.draftHamsAddOn.map(on =>
          on.copy(
            name = name,
            description = some(com.atlassian.marketplace.http.truncate(summary)),
            vendorId = vendor._id))
        _ <- Plugin.marketingLabels :=? some(toggleCodegeistLabel(codegeist, labels))
        // Setters apply in order to p, and init reads back the final state.
        e <- Scalaz.init[Plugin]
      } yield e
    } yield mod.eval(p)

  private def toggleCodegeistLabel(codegeist: Boolean, labels: List[String]): List[String] =
    // The label is added at the front only when absent, and every copy is removed when unchecked.
    if (codegeist && !labels.contains("codegeist2012")) "codegeist2012" :: labels
    else if (!codegeist && labels.contains("codegeist2012")) labels.filterNot(_ == "codegeist2012")
    else labels

  private def doUpdate[M[+_]: Monad: Web: MConfig: MApprovals: MDownloadTally: MEmail: MFlashMessage: MHamlet: MPlugin: MSearch: MVendor: Renderer](
    p: Plugin,
    np: Plugin,
    pricing: Option[HamsPricing],
    a: Account): M[Unit] = {
    // Raises an approval request only when asked for and a marketplace version has been submitted
    def createApproval =
      firstBooleanRqParam[M]("approval") >>= { approval =>
        Plugin.latestSubmittedMarketplaceVersion(np).cata(
          mpv =>
            if (approval && Plugin.hasSubmittedMarketplaceVersion(np)) createApprovalIssueAndEmail(a, np, mpv)
            else ().point[M],
          ().point[M])
      }

    for {
      // A failed product lookup counts as no product, so the HAMS update is skipped rather than
      // reported.
      product <- MHamlet.findHamsProductByKey[M](p.pluginKey).map(_.toOption.join)
      result <- updatedHamsAddOn(np, product, pricing).cata(
        MHamlet.updateAddOn[M](_, a.user),
        ().success[ServiceError].point[M])
      // The plugin is saved and indexed only after the HAMS update succeeds, so a payment-system
      // error leaves it unchanged.
      _ <- result.fold(
        serviceError[M](p.pluginKey, _),
        _ => Plugin.updateAndIndexM[M](p, np) >>
          createApproval >>
          MFlashMessage.putFlashMessage[M]("info", "Successfully updated add-on") >>
          Web.redirect[M](ManagePluginByKey.url(p.pluginKey)))
    } yield ()
  }

  // Only non-Atlassian add-ons whose name or summary differ from the HAMS product are pushed
  private def updatedHamsAddOn(np: Plugin, product: Option[HamsProduct], pricing: Option[HamsPricing]): Option[HamsAddOn] =
    product >>= { hp =>
      pricing >>= { pp =>
        // Both product and pricing must exist; pricing is None without a marketplace-enabled
        // version.
        if (!np.isAtlassian && !hasNoChanges(np, hp)) some(addOn(np, pp)) else none
      }
    }

  private def hasNoChanges(np: Plugin, hp: HamsProduct): Boolean =
    (np.name === hp.name && np.summary === hp.description)

  private def addOn(p: Plugin, pp: HamsPricing): HamsAddOn =
    new HamsAddOn(
      key = p.pluginKey,
      name = p.name,
      parent = pp.parent.getOrElse(""),
      vendorId = p.vendorId,
      addOnId = p._id,
      description = p.summary.map(com.atlassian.marketplace.http.truncate(_)),
      expertDiscountOptOut = pp.expertDiscountOptOut,
      pricing = pp.item.map { price => new HamsAddOnPricingItem(price.id, price.usdAmount) },
      lastModified = pp.lastModified)

  private def serviceError[M[+_]: Monad: Web: MFlashMessage](key: String, e: ServiceError): M[Nothing] =
    // The error's validation message is shown if present, else a generic one; then the last
    // request params are handled before the redirect back to the form.
    MFlashMessage.putFlashMessage[M]("error", e.validationErrorOr("Unable to contact the payment system. Please try again later.")) >>
      LastRequestParams.handleLastRqParams[M] >>
      Web[M].finishWith(302, List("Location" -> ManagePluginEditForm.url(key)))
}
