package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.external.ServiceError
import com.atlassian.marketplace.external.hamlet.{HamsAddOn, HamsAddOnPricingItem, HamsPricing, HamsProduct}
import com.atlassian.marketplace.{MApprovals, MAuth, MConfig, MDownloadTally, MEmail, MHamlet, MPlugin, MSearch, MVendor}
import com.atlassian.marketplace.http.{MClientSession, MFlashMessage, Web}
import com.atlassian.marketplace.http.site.{FieldValidationFailure, Renderer, accountOrRedirect}
import com.atlassian.marketplace.model.{Modification, Plugin, PluginLinks, Vendor}
import scalaz.{Monad, ValidationNEL}
import scalaz.syntax.monad._
import scalaz.syntax.validation._

object ManageUpdatePlugin {
  def apply[M[+_] : Monad : Web : MAuth : MClientSession : MFlashMessage : MConfig : MApprovals : MDownloadTally : MEmail
    : MHamlet : MPlugin : MSearch : MVendor : Renderer]: M[Unit] =
    for {
      account <- accountOrRedirect[M]
      plugin <- Web[M].urlVar("pluginKey") >>= { key => MPlugin[M].getPluginByKey(key) } >>= { Web[M].notFoundIfNone(_) }
      pricing <- implicitly[MHamlet[M]].getPricing(plugin.pluginKey)
      result <- validateAndUpdatePlugin[M](plugin, pricing.toOption, account)
    } yield result

  def validateAndUpdatePlugin[M[+_] : Monad : Web : MConfig : MApprovals : MDownloadTally : MEmail : MFlashMessage
    : MHamlet : MPlugin : MSearch : MVendor : Renderer](p: Plugin, pricing: Option[HamsPricing], a: Account): M[Unit] =
    updatePlugin[M](p, a) >>= { v =>
      v.fold(
        failures => Renderer.renderPage[M]("manage/plugin", "plugin" -> p, "errors" -> failures.list) >>= { Web[M].respond(_) },
        np => doUpdate[M](p, np, pricing, a))
    }

  private def updatePlugin[M[+_] : Monad : Web : MVendor](p: Plugin, a: Account):
      M[ValidationNEL[FieldValidationFailure, Plugin]] =
    for {
      name <- Web[M].param("name")
      summary <- Web[M].param("summary")
      vendor <- implicitly[MVendor[M]].getVendor(p.vendorId)
      np <- modifyPlugin[M](p, a)(name.getOrElse(p.name), summary.getOrElse(""), p.categories, p.links,
        p.googleAnalyticsId, vendor)
    } yield
      if (np.name.trim.isEmpty) FieldValidationFailure("name", "Name", "required").failNel[Plugin]
      else np.successNel[FieldValidationFailure]

  def modifyPlugin[M[+_] : Monad : Web](p: Plugin, a: Account)(name: String, summary: String, categories: List[String],
    links: PluginLinks, googleAnalytics: Option[String], vendor: Vendor): M[Plugin] =
      p.copy(
        name = name,
        summary = Some(summary),
        categories = categories,
        links = links,
        googleAnalyticsId = googleAnalytics,
        vendorId = vendor._id,
        lastModified = Some(Modification(new java.util.Date, a.user._id))
      ).point[M]

  private def toggleCodegeistLabel(codegeist: Boolean, labels: List[String]): List[String] =
    if (codegeist) ("codegeist2012" :: labels).distinct
    else labels.filterNot(_ == "codegeist2012")

  private def doUpdate[M[+_] : Monad : Web : MConfig : MApprovals : MDownloadTally : MEmail : MFlashMessage : MHamlet
    : MPlugin : MSearch : MVendor : Renderer]
    (p: Plugin, np: Plugin, pricing: Option[HamsPricing], a: Account): M[Unit] =
      for {
        _ <- MPlugin.updatePlugin[M](p, np.copy(draftHamsAddOn = updatedHamsAddOn(np, None, pricing).orElse(np.draftHamsAddOn)))
        _ <- MDownloadTally.updatePlugin[M](np)
      } yield ()

  private def updatedHamsAddOn(np: Plugin, product: Option[HamsProduct], pricing: Option[HamsPricing]): Option[HamsAddOn] =
    pricing.filterNot(_ => product.exists(hasNoChanges(np, _))).map(pp => addOn(np, pp))

  private def hasNoChanges(np: Plugin, hp: HamsProduct): Boolean =
    np.name == hp.name && np.summary == hp.description

  private def addOn(p: Plugin, pp: HamsPricing): HamsAddOn =
    HamsAddOn(p.pluginKey, p.name, pp.parent.getOrElse(""), p.vendorId, 0L, p.summary, pp.expertDiscountOptOut,
      pp.item.map(i => HamsAddOnPricingItem(i.id, i.usdAmount)), pp.lastModified)

  private def serviceError[M[+_] : Monad : Web : MFlashMessage](key: String, e: ServiceError): M[Nothing] =
    Web[M].redirect(ManagePluginPricing.url(key))
}
