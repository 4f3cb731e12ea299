/*
 * Renders the management page for creating a plugin, within whatever monad M supplies the listed
 * capabilities. It first obtains the current account with accountOrRedirect, then loads
 * categories, marketing labels, the user's vendors, published applications, prefilled field values
 * and the allowed support types. These are packed into one Soy data map, which fills the form
 * section that is then embedded in the page.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.http.rest.representations.{KeyValueRep, RepresentationFactory}
import com.atlassian.marketplace.http.site.{accountOrRedirect, getPublishedAppReps, sortedCategoryNames, LastRequestParams, Renderer}
import com.atlassian.marketplace.http.{mapToSoyData, MFlashMessage, SoyDataFormatter, Web}
import com.atlassian.marketplace.model.PluginSystemVersion
import com.atlassian.marketplace.{MApplication, MApplicationPlugins, MAuth, MCategory, MConfig, MMarketingLabel, MUser, MVendor}
import scalaz.{Ordering => _, _}
import scalaz.std.option.some
import scalaz.std.string._
import scalaz.syntax.equal._
import scalaz.syntax.monad._
import scalaz.syntax.show._

object ManageAddPluginForm {
  val pathTemplate = "/manage/plugins/create"
  /**
   * The path has no parameters, so the URL is the template itself.
   */
  val url = pathTemplate

  def apply[M[+_]: Monad: Web: MAuth: MFlashMessage: MConfig: MApplication: MApplicationPlugins:
    MCategory: MMarketingLabel: MUser: MVendor: Renderer]: M[String] = {
    for {
      a <- accountOrRedirect[M]
      allCategories <- sortedCategoryNames[M]
      allMarketingLabels <- MMarketingLabel.findAllMarketingLabels[M]
      vendors <- getVendorsForCurrentUser[M]
      applications <- getPublishedAppReps[M]
      // Prefills the form from the parameters of the last request, passing None for the two
      // leading arguments of createPluginFormFields.
      fieldValues <- LastRequestParams.lastRqParams[M] >>= { createPluginFormFields[M](None, None, _) }
      // The allowed support types depend on the account.
      supportTypes <- supportTypes[M](a)
      // Admins get disableAgreement and enableAutoUpdateStrategy set to true, and only they get
      // marketingLabelList. Licenses are keyed by id, while most other option maps use each
      // value's shown text as both key and label. The codegeist checkbox shows only if a label
      // named exactly "codegeist2012" exists.
      formData = mapToSoyData(Map(
        "categoryList" -> allCategories,
        "disableAgreement" -> a.isAdmin,
        "enableAutoUpdateStrategy" -> a.isAdmin,
        "agreementUri" -> com.atlassian.marketplace.model.AgreementAcceptance.currentUri,
        "vendors" -> vendors.map { RepresentationFactory.vendorToRepresentor(_).summaryRepresentation(some(a)) },
        "licenses" -> com.atlassian.marketplace.model.License.values.map { l => l.id -> l.shows }.toMap,
        "fieldValues" -> fieldValues,
        "versionFoci" -> com.atlassian.marketplace.model.VersionFocus.values.map { f => f.shows -> f.shows }.toMap,
        "marketplaceTypes" -> com.atlassian.marketplace.model.MarketplaceType.values.map { m => m.shows -> m.shows }.toMap,
        "autoUpdateStrategies" -> com.atlassian.marketplace.model.AutoUpdateStrategy.values.map { _.shows },
        "pluginSystemVersions" -> com.atlassian.marketplace.model.PluginSystemVersion.values.map { v => new KeyValueRep(PluginSystemVersion.key(v), v.shows) },
        "publishedStatuses" -> com.atlassian.marketplace.model.PluginVersionStatus.settableValues.map { s => s.shows -> s.shows }.toMap,
        "supportTypes" -> supportTypes.map { s => s.shows -> s.shows }.toMap,
        "contributorRoles" -> com.atlassian.marketplace.model.ContributorRole.values.map { r => r.shows -> r.shows }.toMap,
        "codegeistCheckboxVisible" -> allMarketingLabels.find(_.name === "codegeist2012").isDefined,
        "applications" -> applications
      ) ++ (if (a.isAdmin) Map("marketingLabelList" -> allMarketingLabels.map(_.name)) else Map()))(SoyDataFormatter.DefaultSoyDataFormatter)
      // The section "admin.createPluginForm" is filled with formData first, and its output becomes
      // the page's createPluginForm slot.
      page <- Renderer.renderPage[M]("manage/create-plugin",
        "createPluginForm" -> Renderer.renderSection[M]("admin.createPluginForm").apply(formData)
      )
    } yield page
  }
}
