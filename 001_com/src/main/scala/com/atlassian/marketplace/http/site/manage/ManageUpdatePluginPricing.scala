/*
 * Handles a submitted add-on pricing form. It first requires an account, a key parameter, a valid
 * CSRF token, an existing non-Atlassian plugin and edit permission. It then loads the pricing of
 * the first compatible application and the plugin's own pricing, validates the submitted per-item
 * prices and expert-discount opt-in, and stores the result. Validation failures redirect back to
 * the pricing form. Success saves the add-on, sets an info flash message and redirects to the
 * plugin page. Errors from the pricing service become an error flash message and a redirect back
 * to the pricing form.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace._
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.external.hamlet.{HamsAddOnPricingItem, HamsPricingItem, HamsAddOn, HamsPricing}
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.http.site.{accountOrRedirect, Csrf, FieldValidation, FieldValidationFailure}
import com.atlassian.marketplace.external.ServiceError
import scalaz.{DList, ValidationNel, Monad}
import scalaz.effect.MonadIO
import scalaz.std.anyVal._
import scalaz.syntax.monad._
import scalaz.syntax.show._
import scalaz.syntax.validation._
import scalaz.syntax.std.option._

object ManageUpdatePluginPricing
{
  def apply[M[+_]: MonadIO: Web: MAuth: MClientSession: MFlashMessage: MApplication: MHamlet: MHamsAddOnQueue: MPlugin: MVendor]: M[Unit] =
    for {
      a ← accountOrRedirect[M]
      key ← Web.firstRqParam[M]("key").orPass
      _ ← Csrf.check[M](ManagePluginPricin.url(key))
      p ← MPlugin.findPluginByKey[M](key).orPass
      _ ← Web.passUnless[M](!p.isAtlassian)
      _ ← User.canEditPluginM[M, Plugin](a, p)(implicitly[MonadIO[M]], implicitly[MVendor[M]], Plugin.PluginPluginIdentifiers) >>= (Web.passUnless[M](_))
      // Only the head of the compatible-application list is used as the parent application, and
      // its key selects the base pricing.
      app <- MApplication.findApplicationsCompatibleWithPlugin[M](p).map(_.headOption).orPass
      appPricing <- MHamlet.requirePricingByKey[M](app.key)
      pluginPricing <- MHamlet.findPricingByKey[M](p.pluginKey)
      // Both lookups carry a ServiceError on the left, so a failure in either one skips the save
      // and goes to handleResponse below; the save runs only when both succeed.
      update = appPricing flatMap { appP ⇒ pluginPricing map { prodP ⇒ validateAndSaveAddOn[M](p, app, appP, prodP, a) } }
      _ <- update valueOr { e ⇒ handleResponse[M](key, e) }
    } yield ()

  private def validateAndSaveAddOn[
     M[+_]: MonadIO: Web: MFlashMessage: MHamsAddOnQueue: MPlugin
  ](
    p: Plugin,
    app: Application,
    appPricing: HamsPricing,
    pluginPricing: Option[HamsPricing],
    a: Account
  ): M[Unit] =
    for {
      // The queued add-on is used twice: in canModifyPrices it lifts the change-interval limit,
      // and in createOrUpdateAddOn it decides between updating the queued entry and enqueuing a
      // new one.
      enqueuedHamsAddOn <- MHamsAddOnQueue.findEnqueuedAddOnByKey[M](p.pluginKey)
      validated <- validateHamsAddOn[M](p, app, appPricing, pluginPricing, enqueuedHamsAddOn, a)
      _ <- validated.fold(
           FieldValidation.handleFailure[M](_) >> Web.redirect[M](ManagePluginPricin.url(p.pluginKey)),
           { newAddOn ⇒
             createOrUpdateAddOn[M](pluginPricing, enqueuedHamsAddOn, newAddOn, a.user, p) >>
             MFlashMessage.putFlashMessage[M]("info", "Successfully updated add-on pricing details") >>
             Web.redirect[M](ManagePluginByKey.url(p.pluginKey))
           }
         )
    } yield ()

  private def validateHamsAddOn[M[+_]: MonadIO: Web](
    p: Plugin,
    app: Application,
    appPricing: HamsPricing,
    pluginPricing: Option[HamsPricing],
    addOn: Option[PendingHamsAddOn],
    a: Account
  ): M[ValidationNel[FieldValidationFailure, HamsAddOn]] = {
    import FieldValidation._
    // Going through EitherT makes the two checks sequential rather than accumulating, so a
    // lastModified failure stops the price fields from being validated at all.
    fromEitherT {
      toEitherT(canModifyPrices[M](pluginPricing, addOn, app, a)) >>
        toEitherT(validatePluginPricing[M](p, app, appPricing, pluginPricing))
    }
  }

  private def canModifyPrices[M[+_]: MonadIO](
    pricing: Option[HamsPricing],
    addOn: Option[PendingHamsAddOn],
    app: Application,
    a: Account
  ): M[ValidationNel[FieldValidationFailure, Unit]] =
    // Without existing plugin pricing, the change is allowed with no further check. With it, an
    // admin, an already queued add-on or the pricing's own interval rule is each enough to permit
    // it.
    pricing.cata(_.isPriceChangeAllowed(app).liftIO[M] map { allowed ⇒
      if (a.isAdmin || addOn.isDefined || allowed) ().success else notModifiable.failNel[Unit]
    }, ().success.point[M])

  private def notModifiable = FieldValidationFailure("lastModified", "",
    "You can only set prices once every %d days.".format(HamsPricing.daysBetweenAllowedPricingChanges)
  )

  private def validatePluginPricing[M[+_]: Monad: Web](
    p: Plugin,
    app: Application,
    appPricing: HamsPricing,
    pluginPricing: Option[HamsPricing]
  ): M[ValidationNel[FieldValidationFailure, HamsAddOn]] = {
    import FieldValidation._
    def validatePricingItem(pi: HamsPricingItem) =
      ApplyM[M].map(validateRequiredFloatM[M](pi.id.shows, pi.unitDescription.getOrElse("")))
        { f ⇒ HamsAddOnPricingItem(pi.id, f) }
    def validatePricingItems =
      // Fields come from the plugin's own items if it has pricing, otherwise from the
      // application's, so a first submission shows one field per application item. map2 over
      // ValidationNel collects errors from every item rather than stopping at the first, and DList
      // appends keep item order.
      pluginPricing.getOrElse(appPricing).item.foldLeft(DList[HamsAddOnPricingItem]().successNel[FieldValidationFailure].point[M]) { (list, pi) ⇒
        ApplyM[M].map2(list, validatePricingItem(pi)) { _ :+ _ }
      }
    ApplyM[M].map2(
      validatePricingItems,
      validateOptionalBooleanM[M]("expertDiscountOptIn", "Expert discount opt-in")
    ) { (pricingItems, optIn) ⇒
      HamsAddOn(
        key = p.pluginKey,
        name = p.name,
        parent = app.key,
        vendorId = p.vendorId,
        addOnId = p._id,
        description = p.summary.map(truncate(_)),
        expertDiscountOptOut = !optIn.getOrElse(false),
        pricing = pricingItems.toList,
        lastModified = pluginPricing.flatMap(_.lastModified)
      )
    }
  }

  // With existing pricing the add-on goes through the queue, otherwise it is kept as a draft on the plugin
  private def createOrUpdateAddOn[M[+_]: Monad: MHamsAddOnQueue: MPlugin](
    existingPricing: Option[HamsPricing],
    queuedAddOn: Option[PendingHamsAddOn],
    newAddOn: HamsAddOn,
    user: User,
    p: Plugin
  ) =
    (existingPricing, queuedAddOn) match {
      // Only the add-on inside the queued entry is replaced; the entry's other fields are kept by
      // copy.
      case (Some(_), Some(a)) ⇒ MHamsAddOnQueue.updateEnqueuedAddOn[M](a, a.copy(addOn = newAddOn))
      case (Some(_), None) ⇒ MHamsAddOnQueue.enqueueHamsAddOn[M](newAddOn, user)
      case (None, _) ⇒ MPlugin.updatePlugin[M](p, p.copy(draftHamsAddOn = Some(newAddOn)))
    }

  /**
   * The flash text is taken from the error through validationErrorOr, with a generic
   * contact-failure message as the fallback.
   */
  private def handleResponse[M[+_]: Monad: Web: MFlashMessage](key: String, e: ServiceError) =
    MFlashMessage.putFlashMessage[M]("error",
      e.validationErrorOr("Unable to contact the payment system. Please try again later.")) >>
      Web.redirect[M](ManagePluginPricin.url(key))
}
