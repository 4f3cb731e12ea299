/*
 * Helpers for admin pages: requiring an admin account, listing plugin versions awaiting approval
 * as summary representations, prefilling application version form fields, and attaching an
 * uploaded image to a marketing label. The approval listings walk plugins and then their versions
 * through StreamT in M, giving one summary per kept version, and only run the effects when turned
 * back into a stream.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.rest.representations.{PluginSummaryRep, RepresentationFactory}
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.{MApplication, MApplicationPlugins, MAuth, MConfig, MDownloadTally, MFile, MMarketingLabel, MPlugin, MUser, MVendor}
import scalaz.effect.MonadIO
import scalaz.{Monad, NonEmptyList, StreamT}
import scalaz.syntax.monad._
import scalaz.syntax.equal._
import scalaz.syntax.show._

package object admin {
  /**
   * The account comes from accountOrRedirect first, and is yielded only after Web.passUnless has
   * been given its isAdmin flag.
   */
  def asAdminOrRedirect[M[+_]: Monad: Web: MAuth]: M[Account] =
    for {
      a <- accountOrRedirect[M]
      _ <- Web.passUnless[M](a.isAdmin)
    } yield a

  /**
   * True keeps only Marketplace-type versions and false keeps every other type, so a submitted
   * plugin with no matching version adds nothing.
   */
  def submittedPluginApprovalWithType[M[+_]:
  Monad: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser: MVendor](
      a: Account, isMarketplaceType: Boolean): M[Stream[PluginSummaryRep]] = {
    def reps: StreamT[M, PluginSummaryRep] =
      for {
        p <- StreamT.fromStream(MPlugin.findAllPlugins[M](PluginQuery(approvalStatus = Some(PluginSubmitted))))
        // keep only the versions whose marketplace type matches the requested kind
        vs = if (isMarketplaceType)
          p.versions.toStream.filter(_.marketplaceType === Marketplace)
        else
          p.versions.toStream.filter(_.marketplaceType /== Marketplace)
        // The already-filtered stream is lifted into M so StreamT can flatten it.
        v <- StreamT.fromStream(vs.point[M])
        r <- RepresentationFactory.pluginAndVersionToRepresentor((p, v)).summaryRepresentationM[M](Some(a)).liftM[StreamT]
      } yield r
    reps.toStream
  }

  def submittedMarketplaceApprovalOnly[M[+_]:
  Monad: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser: MVendor](
      a: Account): M[Stream[PluginSummaryRep]] = {
    def reps: StreamT[M, PluginSummaryRep] =
      for {
        p <- StreamT.fromStream(MPlugin.findWithSubmittedMarketplaceVersions[M])
        // Only the plugin's submitted marketplace versions are used.
        v <- StreamT.fromStream(p.marketplaceVersions.submitted.toStream.point[M])
        r <- RepresentationFactory.pluginAndVersionToRepresentor((p, v)).summaryRepresentationM[M](Some(a)).liftM[StreamT]
      } yield r
    reps.toStream
  }

  def createApplicationVersionFormFields(ver: Option[ApplicationVersion],
                                         origFieldsOpt: LastRequestParams.LastRequestParams): Map[String, Any] = {
    val origFields = origFieldsOpt.getOrElse(Map())
    def field(fieldId: String)(f: ApplicationVersion => String): (String, String) =
      // The first value from the last request wins, then the version's value, then "". A field
      // sent as an empty list yields "", not the version's value.
      fieldId -> origFields.getOrElse(fieldId, ver.map(f).toList).headOption.getOrElse("")
    List(
      field("buildNumber")(_.buildNumber.toString),
      field("version")(_.version),
      field("appVersionStatus")(_.status.shows)
    ).toMap
  }

  def addSidebarImage[M[+_]: MonadIO: MFile: MMarketingLabel](label: MarketingLabel, file: UploadedFile): M[Unit] =
    for {
      // The image is created before the label update so the label refers to it.
      img <- Image.createM[M](file, NonEmptyList("admin", "marketinglabels"))
      _ <- MMarketingLabel.updateMarketingLabelImage[M](label, img)
    } yield ()
}
