/*
 * Renders a plugin version's pricing, terms-of-use or installation page from request parameters.
 * Each case object picks its template and section; apply finds the plugin version, checks the
 * account may view it, builds its representation and renders the section inside the page.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace._
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.rest.representations._
import com.atlassian.marketplace.http.rest.resources.Plugins
import com.atlassian.marketplace.model._
import scalaz.Monad
import scalaz.syntax.monad._

sealed trait SimplePluginInfo {
  final lazy val page = this match {
    case PluginPricing => "plugin/pricing"
    case PluginTermsOfUse => "plugin/terms"
    case PluginInstallation => "plugin/installation"
  }
  final lazy val section = this match {
    case PluginPricing => "pricingDetails"
    case PluginTermsOfUse => "termsOfUse"
    case PluginInstallation => "installationDetails"
  }

  final def apply[M[+_]: Monad: Web: MAuth: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MHamlet: MPlugin: MUser: MVendor: Renderer]: M[String] = for {
    // A missing key or buildNum, an unknown plugin or version, or a failed view check each pass
    // instead of rendering.
    found <- Web.firstRqParam("key").orPass >>= { key => MPlugin.findPluginByKey(key).orPass }
    buildNum <- Web.firstLongRqParam("buildNum").orPass map { Plugin.BuildNumber(_) }
    version <- Web.maybePass(found.versionFromAllCollections(buildNum))
    account <- MAuth.authAccount[M]
    canView <- User.canViewPluginVersionM(account, found, version) >>= { Web.passUnless(_) }
    rep <- RepresentationFactory.pluginAndVersionToRepresentor((found, version)).representationM(account)
    // The pricing page's prices, found as the REST pricing resource finds them
    pr <- if (this == PluginPricing) Plugins.Get.pricingM[M](found) else Option.empty[HamsPricingRep].point[M]
    // On non-pricing pages pr is None, so this copy clears any pricing the representation held.
    pluginRep = rep.copy(pricing = pr)
    soyData = mapToSoyData(Map("plugin" -> pluginRep))
    // The section is rendered from soyData first, then handed to the page keyed by the section
    // name.
    page <- Renderer.renderPage(page, section -> Renderer.renderSection[M](section).apply(soyData), "plugin" -> pluginRep)
  } yield page
}

case object PluginPricing extends SimplePluginInfo
case object PluginTermsOfUse extends SimplePluginInfo
case object PluginInstallation extends SimplePluginInfo
