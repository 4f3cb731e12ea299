/*
 * Builds the admin applications page. It requires an admin account, fetches every application
 * together with its representation for that account, and renders two template sections into one
 * page. The list section gets form values for each application, keyed by field name plus
 * application key. The manage section gets one blank form plus the settable application and
 * version statuses. Both forms prefer values from the last request's parameters, but the list form
 * does so only for the application whose key matches that request's oldKey.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory._
import scalaz.{StreamT, Monad}
import scalaz.std.option.some
import scalaz.std.string._
import scalaz.syntax.equal._
import scalaz.syntax.monad._
import scalaz.syntax.show._
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.site._
import com.atlassian.marketplace.http.site.Renderer.renderSection
import com.atlassian.marketplace.model._

object AdminApps {
  val pathTemplate = "/admin/applications"
  val url = pathTemplate

  /**
   * Displays the "Manage Application" and "Application List" sections of the UI.
   */
  def apply[M[+_]: Monad: Web: MAuth: MConfig: MApplication: MApplicationPlugins: MFlashMessage: Renderer] =
    for {
      acct <- asAdminOrRedirect[M]
      // Each element pairs a representation with its application, so unzip keeps both streams in
      // the same order.
      appsAndReps <- appReps[M](acct).toStream
      (reps, apps) = appsAndReps.unzip
      lastRqParams <- LastRequestParams.lastRqParams[M]
      appListFieldValues = createApplicationListFormFields(apps, lastRqParams)
      // Passing None means that, without last-request values, every field of the manage form falls
      // back to an empty string.
      fieldValues = createApplicationFormFields(None, lastRqParams)
      appList = renderSection[M]("admin.manageApplicationList").apply(toSoyData(("applications", reps), ("fieldValues", appListFieldValues)))
      manageApps = renderSection[M]("admin.manageApplication").apply(toSoyData(("applications", reps),
          ("fieldValues", fieldValues),
          ("applicationStatuses", appStatuses),
          ("applicationVersionStatuses", appVerStatuses)
      ))
      page <- Renderer.renderPage[M]("admin/applications",
          ("applicationList", appList),
          ("manageApplication", manageApps))
    } yield page

  private def appReps[M[+_]: Monad: MConfig: MApplication: MApplicationPlugins](acct: Account) =
    for {
      a <- StreamT.fromStream(MApplication.findAllApplications[M])
      // Each representation is computed in M for the admin account and lifted into the stream, so
      // the applications are processed one at a time.
      r <- applicationRepresentor(a).representationM(some(acct)).liftM[StreamT]
    } yield (r, a)

  private def createApplicationListFormFields(apps: Stream[Application],
      origFieldsOpt: Option[Map[String, Seq[String]]]): Map[String, Any] = {
    def fields(app: Application, map: Map[String, Seq[String]]): Stream[(String, Any)] = {
      // Values from the last request are only reused for the application that was being edited ("oldKey")
      def find(fieldId: String, appKey: String, f: Application => String): (String,Any) =
        if (appKey === map.getOrElse("oldKey", Nil).headOption.getOrElse("")) {
          // For app key "a" and field "name", the entry is "name_a"; if the last request lacks
          // that field, the application's own value is used.
          fieldId + "_" + appKey -> map.getOrElse(fieldId, List(f(app))).headOption.getOrElse("")
        } else {
          fieldId + "_" + appKey -> f(app)
        }
      Stream(find("sortorder", app.key, a => app.order.toString),
          find("name", app.key, a => app.name),
          find("introduction", app.key, a => app.introduction),
          find("status", app.key, a => app.status.shows),
          find("key", app.key, a => app.key)
      )
    }

    val origFields = origFieldsOpt.getOrElse(Map())
    // Field ids include the application key, so each application's entries stay distinct after
    // toMap.
    apps.flatMap(app => fields(app, origFields)).toMap
  }

  private def createApplicationFormFields(av: Option[(Application, ApplicationVersion)],
      origFieldsOpt: Option[Map[String, Seq[String]]]): Map[String, Any] = {
    val origFields = origFieldsOpt.getOrElse(Map())
    def find(fieldId: String, f: (Application,ApplicationVersion) => String): (String,Any) =
      // The lookup order is the last request's first value, then the value computed from av, then
      // an empty string when av is None.
      fieldId -> origFields.getOrElse(fieldId, av.map(av1 => f(av1._1, av1._2)).toList).headOption.getOrElse("")

    // The application fields are appended after the version fields, so they replace any version
    // field with the same id.
    createApplicationVersionFormFields(av.map(_._2), origFieldsOpt) ++
    List(find("sortorder", (a,av) => a.order.toString),
        find("name", (a,av) => a.name),
        find("introduction", (a,av) => a.introduction),
        find("publishedStatus", (a,av) => a.status.shows),
        find("key", (a,av) => a.key)
    )
  }

  private def appStatuses = ApplicationStatus.settableValues.map(_.representation)
  private def appVerStatuses = ApplicationVersionStatus.settableValues.map(_.representation)
}
