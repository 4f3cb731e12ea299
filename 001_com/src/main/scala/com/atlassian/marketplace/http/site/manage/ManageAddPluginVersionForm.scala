/*
 * Builds the HTML page for adding a new version to an existing plugin, inside whatever monad M
 * supplies the web, auth, config, data-access and rendering capabilities. The steps run in order:
 * resolve the signed-in account, load the plugin named by the key request parameter, check that
 * the account may edit it, then gather the plugin representation, published applications, earlier
 * form values and support types. These are packed into Soy data for the "admin.createVersion"
 * section, which is embedded in the "manage/create-version" page.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.{MApplication, MApplicationPlugins, MAuth, MConfig, MDownloadTally, MPlugin, MUser, MVendor}
import com.atlassian.marketplace.http.{MFlashMessage, Web}
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.rest.representations.{KeyValueRep, RepresentationFactory}
import com.atlassian.marketplace.http.site.{accountOrRedirect, getPublishedAppReps}
import com.atlassian.marketplace.http.site.{LastRequestParams, Renderer}
import com.atlassian.marketplace.model.{AgreementAcceptance, AutoUpdateStrategy, ContributorRole, License,
  MarketplaceType, Plugin, PluginSystemVersion, PluginVersionStatus, User, VersionFocus}

import scalaz.Monad
import scalaz.std.option._
import scalaz.syntax.monad._
import scalaz.syntax.show._

/**
 * Creation of a new version for an existing plugin.
 */
object ManageAddPluginVersionForm {
  import com.atlassian.marketplace.http._

  val pathTemplate = "/manage/plugins/:key/versions/create"
  /**
   * The key is URL-encoded before it replaces the ":key" placeholder, so a key with reserved
   * characters stays a single path segment.
   */
  def url(key: String) = pathTemplate.replace(":key", urlEncode(key))

  def apply[M[+_]: Monad: Web: MAuth: MFlashMessage: MConfig: MApplication: MApplicationPlugins:
    MDownloadTally: MPlugin: MUser: MVendor: Renderer]: M[String] =
  {
    for {
      account <- accountOrRedirect[M]
      // Both the missing key parameter and a failed plugin lookup go through orPass, so later
      // steps work with a plain Plugin.
      plugin <- Web.firstRqParam[M]("key").orPass >>= (MPlugin.findPluginByKey[M](_).orPass)
      // The first two implicits are passed with implicitly only so that
      // Plugin.PluginPluginIdentifiers can be given explicitly as the third. The Boolean goes to
      // passUnless, and binding it orders the permission check before any data is gathered.
      authorized <- User.canEditPluginM[M, Plugin](account, plugin)(implicitly, implicitly, Plugin.PluginPluginIdentifiers) >>=
        (Web.passUnless[M](_))
      pluginRep <- RepresentationFactory.pluginAndVersionToRepresentor((plugin, plugin.latest)).
        representationM(some(account))
      appReps <- getPublishedAppReps[M]
      // Last request parameters are passed in so the form can refill fields from an earlier
      // submission; the none fills the second argument.
      formFields <- LastRequestParams.lastRqParams[M] >>= (createPluginFormFields[M](some(plugin), none, _))
      supportTypes <- supportTypes[M](account)
      // Licenses are keyed by id, but the other option maps use each value's shows text as both
      // key and label. Admins get the agreement disabled and the auto-update strategy enabled.
      formData = mapToSoyData(Map(
        "agreementUri" -> AgreementAcceptance.currentUri,
        "disableAgreement" -> account.isAdmin,
        "enableAutoUpdateStrategy" -> account.isAdmin,
        "versions" -> pluginRep.versions,
        "pluginName" -> pluginRep.name,
        "pluginKey" -> pluginRep.pluginKey,
        "fieldValues" -> formFields,
        "licenses" -> License.values.map(l => (l.id, l.shows)).toMap,
        "versionFoci" -> VersionFocus.values.map(f => (f.shows, f.shows)).toMap,
        "hasMarketplaceEnabledVersion" -> Plugin.hasMarketplaceEnabledVersion(plugin)(Plugin.PluginPluginIdentifiers),
        "marketplaceTypes" -> MarketplaceType.values.map(m => (m.shows, m.shows)).toMap,
        "autoUpdateStrategies" -> AutoUpdateStrategy.values.map(_.shows),
        "pluginSystemVersions" -> PluginSystemVersion.values.map(v => new KeyValueRep(PluginSystemVersion.key(v), v.shows)),
        "publishedStatuses" -> PluginVersionStatus.settableValues.map(s => (s.shows, s.shows)).toMap,
        "supportTypes" -> supportTypes.map(s => (s.shows, s.shows)).toMap,
        "contributorRoles" -> ContributorRole.values.map(r => (r.shows, r.shows)).toMap,
        "applications" -> appReps
      ))(SoyDataFormatter.DefaultSoyDataFormatter)
      page <- Renderer.renderPage[M]("manage/create-version",
        "plugin" -> pluginRep,
        "createVersion" -> Renderer.renderSection[M]("admin.createVersion").apply(formData)
      )
    } yield page
  }
}
