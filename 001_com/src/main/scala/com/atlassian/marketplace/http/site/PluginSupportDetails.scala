/*
 * Serves the support page for one plugin version. It reads the key and build number from the
 * request, loads the plugin, that version and its vendor, and checks that the account may view the
 * version. It then fetches recent Answers questions tagged for the plugin and renders the page
 * with the question list and support-details sections embedded. Each `orPass` or `maybePass` step
 * stops the request when a value is missing. `latestVersion` redirects to the page that `url`
 * builds.
 */
package com.atlassian.marketplace.http.site

import scalaz.Monad
import scalaz.std.option.some
import scalaz.syntax.monad._
import scalaz.syntax.show._
import scalaz.syntax.std.option._
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.model.{Plugin, User}
import com.atlassian.marketplace.model.Plugin.BuildNumber.PluginBuildNumberShow
import com.atlassian.marketplace.external.answers.{AtlassianAnswers, QuestionSearchParams}
import com.atlassian.marketplace._
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory

object PluginSupportDetails {
  val pathTemplate = "/plugins/:key/version/:buildNum/support"

  def url(key: String, bn: Plugin.BuildNumber) =
    // Each placeholder is replaced by its encoded value, and the build number is first rendered
    // with its `Show` instance.
    pathTemplate.replace(":key", urlEncode(key)).replace(":buildNum", urlEncode(bn.shows))

  def apply[M[+_]: Monad: Web: MAuth: MAnswers: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser: MVendor: Renderer]: M[String] = {
    for {
      p ← Web.firstRqParam("key").orPass >>= (MPlugin.findPluginByKey(_).orPass)
      buildNum ← Web.firstLongRqParam("buildNum").orPass.map(Plugin.BuildNumber(_))
      version ← Web.maybePass(p.versionFromAllCollections(buildNum))
      account ← MAuth.authAccount
      // The access check runs after the version lookup and before any representation is built, so
      // nothing is rendered for an account that is refused.
      _ ← User.canViewPluginVersionM(account, p, version) >>= (Web.passUnless(_))
      pluginRep ← RepresentationFactory.pluginAndVersionToRepresentor((p, version)).representationM(account)
      vendorRep ← MVendor.findVendor(p.vendorId).orPass >>= (RepresentationFactory.vendorToRepresentor(_).representationM(account))
      pluginTag = AtlassianAnswers.createTag(p.pluginKey)
      questionsQuery ← MAnswers.findAnswersQuestions(QuestionSearchParams(tags = List(pluginTag), limit = some(5), reverse = true))
      // A failed question query becomes `None` through `toOption` and renders as an empty list, so
      // the page still appears.
      questionsRep ← RepresentationFactory.questionCollectionToRepresentor(
        questionsQuery.toOption.cata(_.results, Nil)).summaryRepresentationM
      // Only plugin and vendor data go to the `supportDetails` section.
      soyData = mapToSoyData(Map(
                  "plugin" → pluginRep,
                  "vendor" → vendorRep
                ))(SoyDataFormatter.DefaultSoyDataFormatter)
      page ← Renderer.renderPage("plugin/support",
        "plugin" → pluginRep,
        "vendor" → vendorRep,
        "questions" -> Renderer.renderSection[M]("questionList").apply(questionsRep.toSoyData),
        "numQuestions" -> questionsRep.questions.length,
        "answersUrl" -> questionsRep.answersUrl,
        "rssUrl" -> rssUrl(questionsRep.answersUrl, pluginTag),
        "tagUrl" -> tagUrl(questionsRep.answersUrl, pluginTag),
        "askUrl" -> askUrl(questionsRep.answersUrl, pluginTag),
        "pluginTag" -> pluginTag,
        "supportDetails" -> Renderer.renderSection[M]("supportDetails").apply(soyData))
    } yield page
  }

  /**
   * For tag t this yields url + "/tags/t/?type=rss&q=%5Bt%5D", where %5B and %5D are encoded
   * square brackets. The tag itself is not encoded.
   */
  private def rssUrl(url: String, t: String): String =
    url + "/tags/" + t + "/?type=rss&q=%5B" + t + "%5D"

  private def tagUrl(url: String, t: String): String =
    url + "/tags/" + t

  private def askUrl(url: String, t: String): String =
    url + "/questions/ask/?tags=" + t

  // Redirects to the support page of the plugin's latest published version.
  def latestVersion[M[+ _] : Monad : Web : MPlugin]: M[Unit] =
    for {
      k ← Web.firstRqParam("key").orPass
      p ← MPlugin.findPluginByKey(k).orPass
      // The request passes if the plugin has no published version.
      pv ← Web.maybePass(p.latestPublished)
      _ ← Web.redirect(url(k, pv.buildNumber))
    } yield ()
}
