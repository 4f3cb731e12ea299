/*
 * Renders the list of plugins found for the signed-in account's user. The plugins are streamed as
 * a StreamT, each one is turned into a summary representation, and the whole stream is forced into
 * a list. That list is first rendered into the `admin.managePluginsList` section, and the section
 * output is embedded in the page as `pluginList`.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.{MApplication, MApplicationPlugins, MAuth, MConfig, MDownloadTally, MPlugin, MUser, MVendor}
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.{Web, toSoyData}
import com.atlassian.marketplace.http.rest.representations.PluginSummaryRep
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory._
import com.atlassian.marketplace.http.site.{Renderer, accountOrRedirect}
import scalaz.{Monad, StreamT}
import scalaz.std.option.some
import scalaz.syntax.monad._

object ManagePlugins {
  def apply[M[+_] : Monad : Web : MAuth : MConfig : MApplication : MApplicationPlugins : MDownloadTally : MPlugin
    : MUser : MVendor : Renderer]: M[String] =
    for {
      account <- accountOrRedirect[M]
      // `toStream` runs every summary lookup before rendering starts.
      pluginReps <- getPluginReps[M](account).toStream
      page <- Renderer.renderPage[M]("manage/plugins", "pluginList" → Renderer.renderSection[M]("admin.managePluginsList")
        .apply(toSoyData("plugins" → pluginReps)))
    } yield page

  private def getPluginReps[M[+_] : Monad : MConfig : MApplication : MApplicationPlugins : MDownloadTally : MPlugin
    : MUser : MVendor](a: Account): StreamT[M, PluginSummaryRep] =
      for {
        p <- StreamT.fromStream(MPlugin.findPluginsByVendorUser[M](a.user))
        // Each single summary is lifted into a one-element stream, which keeps the plugin order.
        r <- (p, p.latest).summaryRepresentationM(some(a)).liftM[StreamT]
      } yield r
}
