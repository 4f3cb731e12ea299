/*
 * Renders the marketplace details page for one plugin, at a requested build number or at the
 * latest version the current account may see. The entry method reads the key and optional buildNum
 * request parameters, finds the plugin and passes via orPass when either lookup is empty. Each
 * version branch builds a plugin representation, then hands it to renderDetails, which gathers
 * vendor, categories, edit rights, the user's review and watch state before rendering the page
 * template.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.rest.representations.{RepresentationFactory, PluginRep}
import com.atlassian.marketplace.model._
import scalaz.std.option._
import scalaz.syntax.std.option._
import scalaz.syntax.monad._
import scalaz.syntax.show._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}
import scalaz.Monad

object PluginDetails {

  val pathTemplate = "/plugins/:key"
  val versionPathTemplate = "/plugins/:key/version/:buildNum"

  /**
   * The buildNum placeholder is filled before the key, so either template ends up with no
   * placeholders; for example url("foo") gives "/plugins/foo".
   */
  def url(key: String, bn: Option[Plugin.BuildNumber] = None): String =
    bn.map(b => versionPathTemplate.replace(":buildNum", urlEncode(b.shows))).getOrElse(pathTemplate).
      replace(":key", urlEncode(key))

  def apply[M[+_] : Monad : Web : Renderer
    : MAuth : MApplication : MApplicationPlugins : MConfig : MDownloadTally : MNotificationSetting
    : MPlugin : MUser : MVendor]: M[String] = for {
    pk ← Web.firstRqParam("key").orPass
    p ← MPlugin.findPluginByKey(pk).orPass

    a ← MAuth.authAccount

    // An absent or non-numeric-free parameter yields None, which selects the latest-version branch
    // below.
    bn ← Web.firstLongRqParam("buildNum").map(_.map(Plugin.BuildNumber(_)))
    // a requested build number renders that version, otherwise the latest one the account may see
    r ← bn.cata(renderVersionDetails[M](p, _, a), renderPluginDetails[M](p, a))
  } yield r

  private def renderVersionDetails[M[+_] : Monad : Web : Renderer
    : MApplication : MApplicationPlugins : MDownloadTally : MNotificationSetting : MPlugin : MVendor
    : MUser : MConfig]
    (p: Plugin, bn: Plugin.BuildNumber, a: Option[Account]): M[String] = for {
    // The version is searched across all collections, so visibility is not settled here; the next
    // line passes when the account may not view it.
    v ← Web.toWebOptionOps(p.versionFromAllCollections(bn).point[M]).orPass
    _ ← User.canViewPluginVersionM[M](a, p, v) >>= (Web.passUnless[M](_))
    r ← RepresentationFactory.pluginAndVersionToRepresentor((p, v)).
      versionRepresentationM[M](a, links = None, latestVersions = some(5))
    d ← renderDetails[M](p, r, a)
  } yield d

  private def renderPluginDetails[M[+_] : Monad : Web : Renderer
    : MApplication : MApplicationPlugins : MDownloadTally : MNotificationSetting : MPlugin : MVendor
    : MUser : MConfig]
    (p: Plugin, a: Option[Account]): M[String] = for {
    // Passes when the account is authorized for no version of the plugin.
    v ← Web.toWebOptionOps(Plugin.latestAuthorizedM[M](p, a)).orPass
    r ← RepresentationFactory.pluginAndVersionToRepresentor((p, v)).
      representationM[M](a, links = None, latestVersions = some(5))
    d ← renderDetails[M](p, r, a)
  } yield d

  private def renderDetails[M[+_]: Monad: Web: Renderer
    : MConfig: MApplication: MApplicationPlugins: MNotificationSetting: MUser: MVendor]
    (p: Plugin, rep: PluginRep, acc: Option[Account]): M[String] = for {
    // A plugin whose vendor cannot be found passes instead of rendering.
    mv ← Web.toWebOptionOps(MVendor.findVendor(p.vendorId)).orPass
    vendorRep ← RepresentationFactory.vendorToRepresentor(mv).representationM[M](acc)
    applicationAndLabels ← getApplicationAndCategories[M]
    // Anonymous requests get false without consulting edit rights.
    canEditPlugin ← acc.map(a ⇒
      User.canEditPluginM[M, Plugin](a, p)
    ).sequence.map(_.getOrElse(false))
    // Present only when an account exists and that user has reviewed this plugin.
    userReview ← acc.flatMap(a ⇒ p.reviewBy(a.user)).map(r ⇒
      RepresentationFactory.reviewToRepresentor((p, r)).representationM(acc)
    ).sequence
    // Yields an Option of an Option: the outer level is empty for anonymous requests, and the line
    // building watchingPlugin flattens both cases to false.
    notification ← acc.map(a ⇒
      MNotificationSetting.findNotificationSettingByUserAndPluginKey(p.pluginKey, a.user._id)
    ).sequence
    numWatchers ← MNotificationSetting.findWatchersCount(p.pluginKey)
    rqURI ← Web.rqURI
    pData = toSoyData("plugin" → rep,
      "vendor" → vendorRep,
      "currentUrl" → rqURI,
      "username" → acc.map(_.user.username).getOrElse(""),
      "userReview" → userReview,
      "numWatchers" → numWatchers,
      "watchingPlugin" → notification.map(_.isDefined).getOrElse(false)
    )
    vData = mapToSoyData(Map("vendor" → vendorRep))
    // The vendor section gets only the vendor data, while the product-versions section gets the
    // plugin representation's own Soy data.
    page ← Renderer.renderPage("plugin/details",
      "applications" → applicationAndLabels,
      "plugin" → rep,
      "pluginId" → p._id,
      "googleAnalyticsId" → p.googleAnalyticsId,
      "canEditPlugin" → canEditPlugin,
      "pluginDetails" → Renderer.renderSection[M]("fullPlugin").apply(pData),
      "pluginVendorInfo" → Renderer.renderSection[M]("pluginVendorInfo").apply(vData),
      "newProductVersions" → Renderer.renderSection[M]("newProductVersions").apply(rep.toSoyData)
    )
  } yield page
}
