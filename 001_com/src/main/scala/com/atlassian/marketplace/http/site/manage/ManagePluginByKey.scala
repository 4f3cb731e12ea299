/*
 * Serves the page for editing one plugin and handles image uploads for that plugin. The page
 * handler first requires a signed-in account, a key parameter, a matching plugin and edit
 * permission. It then gathers the plugin and vendor representations, categories, marketing labels
 * and form values, and renders them into one page. The upload handler checks the account, the
 * plugin it may edit and the CSRF token before it stores images and attaches them to the plugin.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.{ MApplication, MApplicationPlugins, MAuth, MCategory, MConfig, MDownloadTally, MFile, MMarketingLabel, MPlugin, MUser, MVendor }
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.http.rest.representations._
import com.atlassian.marketplace.http.{ MClientSession, MFlashMessage, Web, WebUpload }
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.site.{ accountOrRedirect, Csrf, Renderer }
import com.atlassian.marketplace.http.site.LastRequestParams.lastRqParams
import scalaz.syntax.monad._
import scalaz.syntax.equal._
import scalaz.std.option._
import scalaz.std.string._
import scalaz.syntax.foldable._
import scalaz.{ Monad, NonEmptyList }
import scalaz.effect.MonadIO

object ManagePluginByKey {
  import com.atlassian.marketplace.http.{ iterableToSoyData, mapToSoyData, urlEncode }

  val pathTemplate = "/manage/plugins/:key"

  /**
   * The key is URL-encoded before it replaces the ":key" placeholder, so a key containing a slash
   * or space stays a single path segment.
   */
  def url(key: String): String =
    pathTemplate.replace(":key", urlEncode(key))

  def apply[M[+_]: Monad: Web: MAuth: MFlashMessage: MConfig: MApplication: MApplicationPlugins: MCategory: MDownloadTally: MMarketingLabel: MPlugin: MUser: MVendor: Renderer]: M[String] = for {
    // /manage/plugins/:key - displays the form to edit a plugin
    account <- accountOrRedirect[M]
    // If the key parameter or the plugin is missing, the handler passes instead of failing.
    key <- Web.firstRqParam[M]("key").orPass
    found <- MPlugin.findPluginByKey[M](key).orPass
    canEdit <- User.canEditPluginM[M, Plugin](account, found)
    // A user who cannot edit this plugin also makes the handler pass, so the form is never
    // rendered for them.
    _ <- Web.passUnless[M](canEdit)

    // The representation is built from the plugin paired with its latest version and is viewed as
    // the current account.
    pluginRep <- RepresentationFactory.pluginAndVersionToRepresentor((found, found.latest)).representationM(some(account))
    foundVendor <- MVendor.findVendor[M](found.vendorId).orPass
    vendorRep <- RepresentationFactory.vendorToRepresentor(foundVendor).representationM(some(account))
    vendorListSoyData <- getVendorSoyDataForCurrentUser[M]
    categories <- MCategory.findAllCategories[M]
    marketingLabels <- MMarketingLabel.findAllMarketingLabels[M]

    // The field values are built from the found plugin together with the parameters of the last
    // request.
    formFields <- lastRqParams[M] >>= (createPluginFormFields[M](some(found), None, _))

    // Only admins get the marketing label list. The checkbox shows only when a label named exactly
    // "codegeist2012" exists.
    formData = mapToSoyData(Map[String, Any](
      "categoryList" -> iterableToSoyData(categories.map(_.name).sorted),
      "licenseTypeList" -> License.values.map(license => RepresentationFactory.licenseRepresentor(license).representation),
      "plugin" -> pluginRep,
      "codegeistCheckboxVisible" -> marketingLabels.find(_.name === "codegeist2012").isDefined,
      "fieldValues" -> formFields,
      "vendors" -> iterableToSoyData(vendorListSoyData)) ++
      (if (account.isAdmin) Map("marketingLabelList" -> marketingLabels.map(_.name))
      else Map()))
    otherData = mapToSoyData(Map(
      "plugin" -> pluginRep.toSoyData,
      "vendor" -> vendorRep.toSoyData,
      "isAdmin" -> some(account.isAdmin),
      "icon" -> pluginRep.media.icons.tiny,
      "iconType" -> "add-on"))

    // The edit form section gets formData, while every admin section listed after it gets the
    // shared otherData.
    page <- Renderer.renderPage[M]("manage/plugin",
      ("editPlugin" -> Renderer.renderSection[M]("admin.editPlugin").apply(formData)) ::
        ("plugin" -> pluginRep) ::
        Renderer.renderAllSectionsIn[M]("admin", "managePlugin", "managePluginVersions", "managePluginLogo", "manageIcon", "managePluginVendor").apply(otherData): _*)
  } yield page

  /** The logo, icon and banner (with its carousel image) of the forms above; a banner waits for the admin's review. */
  def postImages[M[+_]: MonadIO: Web: WebUpload: MAuth: MClientSession: MFlashMessage: MFile: MPlugin: MVendor]: M[Unit] = for {
    a <- accountOrRedirect[M]
    p <- ManagePluginScreenshots.editable[M](a)
    // The CSRF check uses the plugin's manage URL and runs before anything is stored.
    _ <- Csrf.check[M](url(p.pluginKey))
    // Only images present in the stored map update the plugin. A banner is saved as BannerPending,
    // with the carousel image attached when one was uploaded.
    _ <- storeImages[M](url(p.pluginKey), p.name, NonEmptyList(p.pluginKey), "logo", "icon", "banner", "carouselImage")(is =>
      is.get("logo").traverse_(i => MPlugin.updateLogo[M](p, some(i))) >> is.get("icon").traverse_(i => MPlugin.updateIcon[M](p, some(i))) >>
        is.get("banner").traverse_(i => MPlugin.updateBanner[M](p, some(PluginBanner(i, BannerPending, is.get("carouselImage"))))))
  } yield ()
}
