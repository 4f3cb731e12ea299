/*
 * Serves the manage page where a vendor edits a plugin's HAMS pricing. apply checks the account,
 * the key parameter, that the plugin is not Atlassian-owned and that the user may edit it. It then
 * loads the plugin representation, a compatible application, the vendor, the HAMS vendor and both
 * pricings. hamsVendorOrRedirect may end the request early with a redirect. If the HAMS vendor and
 * both pricing lookups succeed, getPricingPage renders the edit form; otherwise
 * getPricingUnavailablePage is rendered.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.MApplication
import com.atlassian.marketplace.MApplicationPlugins
import com.atlassian.marketplace.MAuth
import com.atlassian.marketplace.MConfig
import com.atlassian.marketplace.MDownloadTally
import com.atlassian.marketplace.MHamsAddOnQueue
import com.atlassian.marketplace.MHamlet
import com.atlassian.marketplace.MPlugin
import com.atlassian.marketplace.MUser
import com.atlassian.marketplace.MVendor
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.external.ServiceResult
import com.atlassian.marketplace.external.hamlet.HamsPricing
import com.atlassian.marketplace.external.hamlet.HamsVendor
import com.atlassian.marketplace.http.MFlashMessage
import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.rest.representations.PluginRep
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.http.site.accountOrRedirect
import com.atlassian.marketplace.http.site.getApplicationAndCategories
import com.atlassian.marketplace.http.mapToSoyData
import com.atlassian.marketplace.http.site.LastRequestParams
import com.atlassian.marketplace.http.site.Renderer
import com.atlassian.marketplace.http.urlEncode
import scalaz.Monad
import scalaz.effect.MonadIO
import scalaz.std.option.some
import scalaz.syntax.monad._
import scalaz.syntax.validation._
import scalaz.syntax.std.option._

/**
 * Displays a form to edit the pricing for a plugin in HAMS.
 */
object ManagePluginPricin {
  val pathTemplate = "/manage/plugins/:key/pricing";
  /**
   * The ":key" placeholder is replaced with the URL-encoded key, so the same template serves
   * routing and link building.
   */
  def url(key: String) = pathTemplate.replace(":key", urlEncode(key))

  def apply[M[+_]: MonadIO: Web: MFlashMessage: MAuth: MConfig: MApplication: MApplicationPlugins: MDownloadTally: MHamlet: MHamsAddOnQueue: MPlugin: MUser: MVendor: Renderer]: M[String] =
    for {
      a <- accountOrRedirect[M]
      // A missing key parameter or an unknown plugin makes the handler pass instead of rendering
      // anything.
      plugin <- Web.firstRqParam[M]("key").orPass >>= (key => MPlugin.findPluginByKey[M](key).orPass)
      // Atlassian-owned plugins are excluded from this page.
      _ <- Web.passUnless[M](!plugin.isAtlassian)
      _ <- User.canEditPluginM[M, Plugin](a, plugin) >>= (canEdit => Web.passUnless[M](canEdit))
      pluginRep <- RepresentationFactory.pluginAndVersionToRepresentor((plugin, plugin.latest)).representationM(some(a))
      // Only the first compatible application is used; if there is none, the handler passes.
      app <- MApplication.findApplicationsCompatibleWithPlugin[M](plugin).map(_.headOption).orPass
      // The vendor value is discarded; only its existence is required.
      _ <- MVendor.findVendor[M](plugin.vendorId).orPass
      hamsVendor <- hamsVendorOrRedirect[M](plugin)
      appPricing <- MHamlet.requirePricingByKey[M](app.key)
      pluginPricing <- MHamlet.findPricingByKey[M](plugin.pluginKey)
      // This is built inside the service results, not in M, so the first failed lookup makes the
      // whole value a failure and no page action is chosen yet.
      pricingPage = for {
        _ <- hamsVendor
        appP <- appPricing
        prodP <- pluginPricing
      } yield getPricingPage[M](plugin, pluginRep, app, appP, prodP, a)
      // Failure details are dropped; every failure shows the same unavailable page.
      page <- pricingPage valueOr (_ => getPricingUnavailablePage[M](pluginRep))
    } yield page
    
  // without a HAMS vendor the user is sent to the payment details form first
  private def hamsVendorOrRedirect[M[+_]: Monad: Web: MHamlet](plugin: Plugin): M[ServiceResult[HamsVendor]] =
    // A found vendor becomes a success and a service error stays a failure, which later shows the
    // unavailable page. No vendor ends the request with a 302 whose fromPage parameter points back
    // to this pricing page.
    MHamlet.findHamsVendorById[M](plugin.vendorId) >>=
      (_.fold(
        e => e.fail.point[M],
        _.cata(
          v => v.success.point[M],
          Web[M].finishWith(302, List("Location" -> (ManageVendorPaymentDetailsForm.url(plugin.vendorId) + "?fromPage=" + ManagePluginPricin.url(plugin.pluginKey)))))))

  private def getPricingPage[M[+_]: MonadIO: Web: MFlashMessage: MConfig: MApplication: MApplicationPlugins: MHamsAddOnQueue: Renderer]
    (plugin: Plugin, pluginRep: PluginRep, app: Application, appPricing: HamsPricing, pluginPricing: Option[HamsPricing], a: Account): M[String] =
      for {
        applicationRep <- RepresentationFactory.applicationRepresentor(app).summaryRepresentationM
        draftHamsAddOn = plugin.draftHamsAddOn
        pendingHamsAddOn <- MHamsAddOnQueue.findEnqueuedAddOnByKey[M](plugin.pluginKey)
        _ <- getApplicationAndCategories[M]
        lastRqParams <- LastRequestParams.lastRqParams[M]
        // With no existing plugin pricing, a change is treated as allowed.
        changeAllowed <- pluginPricing.map(_.isPriceChangeAllowed(app).liftIO[M]).getOrElse(true.point[M])
        formData = mapToSoyData(Map(
          "plugin" -> pluginRep,
          "pricing" -> RepresentationFactory.hamsApplicationAndPluginPricingRepresentor((
              app, plugin, appPricing, pluginPricing, pendingHamsAddOn.map(_.addOn.some).getOrElse(draftHamsAddOn)
              )).representation,
          "daysBetweenAllowedPricingChanges" -> HamsPricing.daysBetweenAllowedPricingChanges,
          "draftPrices" -> draftHamsAddOn.isDefined,
          "pendingPrices" -> pendingHamsAddOn.isDefined,
          "editable" -> (a.isAdmin || pendingHamsAddOn.isDefined || changeAllowed),
          "application" -> applicationRep,
          "fieldValues" -> LastRequestParams.createGenericFormFields(lastRqParams)
        ))
        p <- Renderer.renderPage[M]("manage/pricing",
            "plugin" -> pluginRep,
            "pricing" -> Renderer.renderSection[M]("admin.editPricing").apply(formData)
          )
      } yield p

  /**
   * Used when the HAMS vendor or a pricing lookup returned a failure.
   */
  private def getPricingUnavailablePage[M[+_]: Monad: Renderer](pluginRep: PluginRep): M[String] =
    Renderer.renderPage[M]("manage/pricing-unavailable",
        "plugin" -> pluginRep,
        "pricingUnavailable" -> Renderer.renderSection[M]("admin.pricingUnavailable").apply(mapToSoyData(Map("plugin" -> pluginRep)))
      )
}
