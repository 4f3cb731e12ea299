/*
 * Builds the HTML for the plugin edit page inside a generic monad M. The steps run in order:
 * require a signed-in account, look up the plugin named by the "key" request parameter, and check
 * that the account may edit it. Only then are the plugin representation, vendor data, categories
 * and last-submitted field values gathered into Soy data for rendering.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.{MApplication, MApplicationPlugins, MAuth, MCategory, MConfig, MDownloadTally,
  MPlugin, MUser, MVendor}
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory
import com.atlassian.marketplace.http.site.{Renderer, LastRequestParams, accountOrRedirect}
import com.atlassian.marketplace.http.SoyDataFormatter._
import com.atlassian.marketplace.model._
import scalaz.Monad
import scalaz.std.option._
import scalaz.syntax.monad._

object ManagePluginEditForm {
  val pathTemplate = "/manage/plugins/:key/edit"

  /**
   * For example, url("x") gives "/manage/plugins/x/edit"; the key is URL-encoded before it is put
   * into the path.
   */
  def url(key: String) = pathTemplate.replace(":key", urlEncode(key))

  /**
   * Page definition for GET /manage/plugins/{key}/edit.
   */
  def apply[M[+_]: Monad: Web: MAuth: MFlashMessage: MConfig: MApplication: MApplicationPlugins: MCategory: MDownloadTally:
    MPlugin: MUser: MVendor: Renderer]: M[String] = {
    for {
      account <- accountOrRedirect[M]
      // A missing "key" parameter or an unknown plugin goes through orPass instead of reaching the
      // later steps.
      plugin <- Web.firstRqParam[M]("key").orPass >>= (MPlugin.findPluginByKey[M](_).orPass)
      // The result is only a gate: passUnless stops the page when editing is not allowed.
      canEdit <- User.canEditPluginM[M, Plugin](account, plugin) >>= (Web.passUnless[M](_))
      pluginRep <- RepresentationFactory.pluginAndVersionToRepresentor((plugin, plugin.latest)).representationM[M](some(account))
      vendorSoyData <- getVendorSoyDataForCurrentUser[M]
      categories <- MCategory.findAllCategories[M]
      // Fields are refilled from the previous request's parameters, so a rejected submission keeps
      // what the user typed.
      fieldValues <- LastRequestParams.lastRqParams[M] >>= (createPluginFormFields[M](some(plugin), none, _))
      // Category names are sorted so the list appears in a fixed order.
      formData = mapToSoyData(Map(
        "categoryList" -> iterableToSoyData(categories.map(_.name).sorted),
        "licenseTypeList" -> License.values.map(RepresentationFactory.licenseRepresentor(_).representation),
        "plugin" -> pluginRep,
        "fieldValues" -> fieldValues,
        "vendors" -> iterableToSoyData(vendorSoyData)
      ))
      page <- Renderer.renderPage[M]("manage/edit-plugin",
          "editPlugin" -> Renderer.renderSection[M]("admin.editPlugin").apply(formData),
          "plugin" -> pluginRep)
    } yield page
  }
}
