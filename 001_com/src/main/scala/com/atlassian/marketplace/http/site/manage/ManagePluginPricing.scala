/*
 * Renders the pricing management page for one plugin. The request must come from a signed-in
 * account that may edit the plugin named by the `key` URL variable. It then loads the current
 * application, the plugin's representation, the vendor record and two pricing lookups (one by
 * application key, one by plugin key). If the vendor lookup or the application pricing fails, a
 * pricing-unavailable page is shown. Otherwise the full pricing page is rendered, and a failed
 * plugin pricing lookup simply becomes an absent value.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.{MApplication, MApplicationPlugins, MAuth, MConfig, MDownloadTally, MHamlet, MHamsAddOnQueue, MPlugin, MUser, MVendor}
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.external.ServiceResult
import com.atlassian.marketplace.external.hamlet.{HamsPricing, HamsVendor}
import com.atlassian.marketplace.http.{MFlashMessage, Web, urlEncode}
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory._
import com.atlassian.marketplace.http.rest.representations.PluginRep
import com.atlassian.marketplace.http.site.{Renderer, accountOrRedirect}
import com.atlassian.marketplace.model.{Application, Plugin, User}
import scalaz.Monad
import scalaz.effect.MonadIO
import scalaz.std.option.some
import scalaz.syntax.monad._

object ManagePluginPricing {
  val pathTemplate: String = "/manage/plugins/:key/pricing"

  /**
   * The key is URL-encoded before it replaces `:key`, so the result can be used as a path.
   */
  def url(key: String): String = pathTemplate.replace(":key", urlEncode(key))

  def apply[M[+_] : MonadIO : Web : MFlashMessage : MAuth : MConfig : MApplication : MApplicationPlugins
    : MDownloadTally : MHamlet : MHamsAddOnQueue : MPlugin : MUser : MVendor : Renderer]: M[String] =
    for {
      account <- accountOrRedirect[M]
      // An unknown key goes through notFoundIfNone instead of producing a plugin.
      plugin <- Web[M].urlVar("key") >>= { key => MPlugin[M].getPluginByKey(key) } >>= { Web[M].notFoundIfNone(_) }
      // Editing rights are checked before any pricing or vendor data is fetched.
      _ <- User.canEditPluginM[M, Plugin](account, plugin) >>= (canEdit => Web.passUnless[M](canEdit))
      application <- MApplication[M].getCurrentApplication
      rep <- (plugin, plugin.latest).fullRepresentationM(some(account))
      vendor <- hamsVendorOrRedirect[M](plugin)
      appPricing <- implicitly[MHamlet[M]].getPricing(application.key)
      // A failure here does not stop the page, because only its `toOption` is passed on.
      pluginPricing <- implicitly[MHamlet[M]].getPricing(plugin.pluginKey)
      // All three lookups have already run by this point. A vendor failure wins first, then an
      // application pricing failure, and only when both succeed is the full page rendered.
      page <- vendor.fold(
        _ => getPricingUnavailablePage[M](rep),
        _ => appPricing.fold(
          _ => getPricingUnavailablePage[M](rep),
          pricing => getPricingPage[M](plugin, rep, application, pricing, pluginPricing.toOption, account)))
    } yield page

  /**
   * Returns the vendor lookup result unchanged, and the caller decides how to treat a failure.
   */
  private def hamsVendorOrRedirect[M[+_] : Monad : Web : MHamlet](plugin: Plugin): M[ServiceResult[HamsVendor]] =
    implicitly[MHamlet[M]].getVendor(plugin.vendorId)

  private def getPricingPage[M[+_] : MonadIO : Web : MFlashMessage : MConfig : MApplication : MApplicationPlugins
    : MHamsAddOnQueue : Renderer]
    (plugin: Plugin,
     pluginRep: PluginRep,
     app: Application,
     appPricing: HamsPricing,
     pluginPricing: Option[HamsPricing],
     a: Account): M[String] =
      Renderer.renderPage[M]("manage/pluginPricing",
        "pluginKey" -> plugin.pluginKey,
        "plugin" -> pluginRep,
        "atlassianApplication" -> app,
        "appPricing" -> appPricing,
        "pluginPricing" -> pluginPricing,
        "isAdmin" -> a.isAdmin
      )

  private def getPricingUnavailablePage[M[+_] : Monad : Renderer](pluginRep: PluginRep): M[String] =
    Renderer.renderPage[M]("manage/pricingUnavailable", "plugin" -> pluginRep)
}
