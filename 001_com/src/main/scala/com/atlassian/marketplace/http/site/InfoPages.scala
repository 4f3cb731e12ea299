/*
 * Renders informational pages: a path-to-template map for pages that need only the globals, the
 * agreement page with the current agreement's URI, and a paged codegeist listing. The listing
 * follows the homepage's pattern, filtering with the codegeist query and keeping only the latest
 * published versions of each plugin.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace._
import com.atlassian.marketplace.http.{toSoyData, FilterBy, Page, Web}
import com.atlassian.marketplace.model.{AgreementAcceptance, Plugin, PluginSummary}
import scalaz.Monad
import scalaz.std.stream._
import scalaz.syntax.monad._

/**
 * The welcome, codegeist and agreement pages.
 */
object InfoPages {
  /** The pages that read nothing but the globals, by path. */
  val static = Map("/start" -> "welcome/gettingStarted", "/announcements" -> "welcome/marketingAnnouncements",
    "/one-invoice" -> "welcome/oneInvoice", "/codegeist/contest" -> "codegeist/contest", "/codegeist/rules" -> "codegeist/rules",
    "/winners" -> "codegeist/winners")

  /**
   * The agreement section is given the URI of the agreement currently in force.
   */
  def agreement[M[+_]: Renderer]: M[String] = Renderer.renderPage[M]("agreement", "vendorMarketplaceAgreement" ->
    Renderer.renderSection[M]("vendorMarketplaceAgreement").apply(toSoyData("agreementUri" -> AgreementAcceptance.currentUri)))

  /** The codegeist entries. */
  def codegeist[M[+_]: Monad: Web: Renderer: MAuth: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser: MVendor]: M[String] =
    for {
      bounds <- Web.getBounds[M]
      cursor <- MPlugin.findSomePluginSummaries[M](FilterBy.Codegeist.query, bounds)
      // The cursor's total count is kept while the versions are narrowed, so paging still counts
      // every entry.
      ps <- pageRepresentation[M, PluginSummary](Page(Cursor(Plugin.latestPublishedVersions(cursor.xs), cursor.count), bounds), List("codegeist"), Set.empty)
      page <- Renderer.renderPage[M]("codegeist/listing", "pluginList" -> Renderer.renderSection[M]("pluginList").apply(ps.toSoyData))
    } yield page
}
