/*
 * Serves the management page for one vendor and accepts uploads of its logo and icon. Both entry
 * points need a signed-in account and share `editable`. That method reads the numeric `id`
 * parameter, looks up the vendor and keeps it only if the account may edit it. The page combines
 * the vendor representation with four rendered admin sections. The upload handler checks the CSRF
 * token against the vendor's own URL before storing any image.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.{MAuth, MConfig, MFile, MUser, MVendor}
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.{MClientSession, MFlashMessage, Web, WebUpload, toSoyData, urlEncode}
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory.vendorToRepresentor
import com.atlassian.marketplace.http.site.{Csrf, Renderer, accountOrRedirect}
import com.atlassian.marketplace.model._
import scalaz.{Monad, NonEmptyList}
import scalaz.effect.MonadIO
import scalaz.std.option._
import scalaz.syntax.foldable._
import scalaz.syntax.monad._
import scalaz.syntax.show._

object ManageVendorById {
  val pathTemplate: String = "/manage/vendors/:id"
  /**
   * The id is shown as text and then URL-encoded into the path.
   */
  def url(id: Vendor.Id): String = pathTemplate.replace(":id", urlEncode(id.shows))

  /** The vendor the `id` parameter names, if the account may edit it; otherwise the request passes. */
  def editable[M[+_]: Monad: Web: MVendor](a: Account): M[Vendor] =
    // A missing id, an unknown vendor or a vendor the account cannot edit all end in `orPass`.
    Web.firstLongRqParam[M]("id").orPass >>= (id => MVendor.findVendor[M](Vendor.Id(id)).map(_ filter (User.canEditVendor(a, _))).orPass)

  def apply[M[+_]: Monad: Web: MAuth: MConfig: MUser: MVendor: Renderer]: M[String] =
    for {
      a <- accountOrRedirect[M]
      rep <- editable[M](a) >>= (_.representationM[M](some(a)))
      // The vendor pair is placed in front of the rendered sections, which all receive the same
      // vendor data.
      page <- Renderer.renderPage[M]("manage/vendor", ("vendor" -> rep) :: Renderer.renderAllSectionsIn[M]("admin",
        "manageVendor", "manageVendorContacts", "manageVendorLogo", "manageIcon").apply(toSoyData("vendor" -> rep)): _*)
    } yield page

  /** The logo and icon of the forms above. */
  def postImages[M[+_]: MonadIO: Web: WebUpload: MAuth: MClientSession: MFlashMessage: MFile: MVendor]: M[Unit] =
    for {
      a <- accountOrRedirect[M]
      v <- editable[M](a)
      _ <- Csrf.check[M](url(v._id))
      // Images are stored under the path `vendors`, then the id. The callback updates the logo and
      // then the icon, and each update happens only if that field is present in the uploaded map,
      // since an absent entry leaves that image unchanged.
      _ <- storeImages[M](url(v._id), v.name, NonEmptyList("vendors", v._id.shows), "logo", "icon")(is =>
        is.get("logo").traverse_(i => MVendor.updateVendorLogo[M](v, some(i))) >> is.get("icon").traverse_(i => MVendor.updateVendorIcon[M](v, some(i))))
    } yield ()
}
