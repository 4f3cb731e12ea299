/*
 * Builds the HTML page for editing one existing version of a plugin, named by plugin key and build
 * number in the request. The generic action runs in a monad M as one for-comprehension: get the
 * signed-in account, look up plugin and version, check edit rights, then gather the
 * representation, published apps, earlier form values and support types into Soy data for
 * rendering. If a parameter, lookup or check fails, the request is handed on through the Web pass
 * operations and no page is built.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.rest.representations.{RepresentationFactory, KeyValueRep}
import com.atlassian.marketplace.http.site.accountOrRedirect
import com.atlassian.marketplace.http.site.LastRequestParams
import com.atlassian.marketplace.http.site.Renderer
import com.atlassian.marketplace.http.site.Renderer.{renderPage, renderSection}
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.Plugin.hasMarketplaceEnabledVersion
import com.atlassian.marketplace.model.Plugin.BuildNumber.PluginBuildNumberShow
import com.atlassian.marketplace._

import scalaz.Monad
import scalaz.std.option.some
import scalaz.syntax.monad._
import scalaz.syntax.show._

object ManageUpdatePluginVersionForm
{
  val pathTemplate: String = "/manage/plugins/:key/versions/:buildNum"

  /**
   * Fills both placeholders of pathTemplate with URL-encoded values, writing the build number
   * through its Show instance.
   */
  def url(key: String, buildNum: Plugin.BuildNumber) =
    pathTemplate.replace(":key", urlEncode(key)).replace(":buildNum", urlEncode(buildNum.shows))

  def apply[M[+_]: Monad: Web: MAuth: MFlashMessage: MConfig: MApplication: MApplicationPlugins: MDownloadTally:
            MPlugin: MUser: MVendor: Renderer]: M[String] =
    for {
      account <- accountOrRedirect
      // The key parameter must be present and must name a known plugin; if either step fails, the
      // request passes.
      plugin <- Web.firstRqParam[M]("key").orPass >>= (MPlugin.findPluginByKey[M](_).orPass)
      buildNumber <- Web.firstLongRqParam[M]("buildNum").orPass map (Plugin.BuildNumber(_))
      // The version is searched across all of the plugin's version collections, so a version is
      // found wherever it is stored.
      version <- Web.maybePass(plugin.versionFromAllCollections(buildNumber))
      // A false permission result passes, so users who cannot edit never get the form.
      canEdit <- User.canEditPluginVersionM(account, plugin, version) >>= (Web.passUnless(_))
      rep <- RepresentationFactory.pluginAndVersionToRepresentor((plugin, version)).representationM(some(account))
      apps <- com.atlassian.marketplace.http.site.getPublishedAppReps
      // Field values are built from the previous request's parameters, so earlier input can be
      // shown again.
      formFields <- LastRequestParams.lastRqParams >>= (createPluginFormFields(some(plugin), some(version), _))
      supportTypes <- supportTypes(account)
      // For admins the agreement is disabled and the auto-update strategy enabled;
      // acceptedMarketplaceAgreement is true when the version has any accepted agreement.
      formData = mapToSoyData(Map(
        "disableAgreement" -> account.isAdmin,
        "enableAutoUpdateStrategy" -> account.isAdmin,
        "acceptedMarketplaceAgreement" -> !version.acceptedAgreements.isEmpty,
        "agreementUri" -> AgreementAcceptance.currentUri,
        "pluginName" -> rep.name,
        "pluginKey" -> rep.pluginKey,
        "fieldValues" -> formFields,
        "version" -> rep.version,
        "versions" -> rep.versions,
        "licenses" -> (License.values map (l => (l.id, l.shows))).toMap,
        "versionFoci" -> (VersionFocus.values map (f => (f.shows, f.shows))).toMap,
        "hasMarketplaceEnabledVersion" -> hasMarketplaceEnabledVersion(plugin),
        "marketplaceTypes" -> (MarketplaceType.values map (m => (m.shows, m.shows))).toMap,
        "autoUpdateStrategies" -> (AutoUpdateStrategy.values map (_.shows)),
        "pluginSystemVersions" -> (PluginSystemVersion.values map (v => KeyValueRep(PluginSystemVersion.key(v), v.shows))),
        "publishedStatuses" -> (PluginVersionStatus.settableValues map (s => (s.shows, s.shows))).toMap,
        "supportTypes" -> (supportTypes map (s => (s.shows, s.shows))).toMap,
        "contributorRoles" -> (ContributorRole.values map (r => (r.shows, r.shows))).toMap,
        "applications" -> apps
      ))(SoyDataFormatter.DefaultSoyDataFormatter)
      // The editVersion section is rendered from formData first, then placed in the manage/version
      // page next to the plugin representation.
      page <- renderPage("manage/version",
        "plugin" -> rep,
        "editVersion" -> renderSection[M]("admin.editVersion").apply(formData)
      )
    } yield page
}
