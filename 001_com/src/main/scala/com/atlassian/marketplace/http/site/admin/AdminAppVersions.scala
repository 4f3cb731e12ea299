/*
 * Builds the admin page for one application's versions. It requires an admin account, finds the
 * application from the "key" request parameter and renders two sections into "admin/applications":
 * a list of the versions and a form for a version. Both sections are filled from the last
 * request's parameters, so a page shown again keeps what was submitted. The list reuses those
 * values only for the row whose build number matches "oldBuildNum".
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace.http.rest.representations.{
  ApplicationVersionSummaryRep, RepresentationFactory}
import com.atlassian.marketplace.http.site.{LastRequestParams, Renderer}
import com.atlassian.marketplace.http.{MFlashMessage, Web}
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.SoyDataFormatter.DefaultSoyDataFormatter
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.Application.BuildNumber.ApplicationBuildNumberOrder
import com.atlassian.marketplace._
import scalaz.Monad
import scalaz.std.list._
import scalaz.std.string._
import scalaz.std.option.some
import scalaz.syntax.monad._
import scalaz.syntax.order._
import scalaz.syntax.show._

object AdminAppVersions {
  val pathTemplate = "/admin/applications/:key"

  /**
   * The key is URL-encoded before it replaces ":key" in the template.
   */
  def url(key: String): String = pathTemplate.replace(":key", com.atlassian.marketplace.http.urlEncode(key))

  /**
   * Renders the admin page for the versions of the application named by the "key" request parameter.
   */
  def apply[M[+_] : Monad : Web : MAuth : MFlashMessage: MConfig: MApplication: MApplicationPlugins: Renderer]: M[String] =
    for {
      acct ← asAdminOrRedirect[M]
      app ← Web.firstRqParam[M]("key").orPass >>= (key ⇒ MApplication.findApplicationByKey[M](key).orPass)
      appRep ← RepresentationFactory.applicationRepresentor(app).representationM(some(acct))

      lastRqParams ← LastRequestParams.lastRqParams[M]

      // The list section gets the version summaries, sorted newest build first, and one set of
      // field values per version. Each field id ends with that version's build number.
      listData = com.atlassian.marketplace.http.toSoyData(
          "versions" → versions(app),
          "fieldValues" → createApplicationVersionListFormFields(app.versions, lastRqParams),
          "applicationKey" → app.key)(DefaultSoyDataFormatter)

      // The form offers only the settable statuses, not every ApplicationVersionStatus.
      versionData = com.atlassian.marketplace.http.toSoyData(
          "application" → appRep,
          "fieldValues" → createApplicationVersionFormFields(None, lastRqParams),
          "applicationVersionStatuses" → (ApplicationVersionStatus.settableValues map { status =>
            RepresentationFactory.applicationVersionStatusRepresentor(status).representation
          })
        )(DefaultSoyDataFormatter)

      page ← Renderer.renderPage[M]("admin/applications",
        "applicationList" → Renderer.renderSection[M]("admin.manageApplicationVersionList").apply(listData),
        "manageApplication" → Renderer.renderSection[M]("admin.manageApplicationVersion").apply(versionData))
      } yield page

  private def createApplicationVersionListFormFields(
    vers: List[ApplicationVersion],
    origFieldsOpt: LastRequestParams.LastRequestParams): Map[String, Any] = {
    // With no last request parameters the map is empty, so every row shows its stored values.
    val origFields = origFieldsOpt.getOrElse(Map())
    def fields(ver: ApplicationVersion, map: Map[String, Seq[String]]): List[(String, String)] = {
      // the submitted values are only reused for the version that was last edited
      def find(fieldId: String, buildNum: Application.BuildNumber, ver: ApplicationVersion, f: (ApplicationVersion) ⇒ String): (String, String) =
        // For example, if "oldBuildNum" was "100", the row for build 100 gets key "version_100"
        // with the submitted "version" value, or the stored value if none was sent. Build 200
        // keeps its stored value. An empty submitted list yields "".
        if (buildNum.toString === map.getOrElse("oldBuildNum", Nil).headOption.getOrElse(""))
          fieldId + "_" + buildNum -> map.getOrElse(fieldId, List(f(ver))).headOption.getOrElse("")
        else
          fieldId + "_" + buildNum -> f(ver)

      // Three pairs per version are joined into one map; a repeated build number would keep only
      // its last pairs.
      List(
        find("buildNumber", ver.buildNumber, ver, _.buildNumber.toString),
        find("version", ver.buildNumber, ver, _.version),
        find("appVersionStatus", ver.buildNumber, ver, _.status.shows))
    }

    (vers >>= (version ⇒ fields(version, origFields))).toMap
  }

  private def versions(a: Application): Stream[ApplicationVersionSummaryRep] =
    // Sorting with gt under ApplicationBuildNumberOrder puts the highest build number first, e.g.
    // 300, 200, 100.
    a.versions.toStream
    .sortWith((version, version1) ⇒ version.buildNumber gt version1.buildNumber)
    .map { version ⇒
      RepresentationFactory.applicationVersionRepresentor(a, version).summaryRepresentation
    }
}
