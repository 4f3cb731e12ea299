/*
 * Renders a vendor's profile page from its id. It reads the id from the request, looks the vendor
 * up, and builds its representation for the signed-in account. It then fetches a bounded page of
 * the vendor's approved plugins, keeps the latest published version of each that the account may
 * see, and renders the plugin list. Header, details, support and contacts are rendered as separate
 * sections before everything is placed into the full page.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace._
import com.atlassian.marketplace.http.{Page, Web, toSoyData, urlEncode}
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory
import com.atlassian.marketplace.model._
import scalaz.syntax.monad._
import scalaz.syntax.show._
import scalaz.Monad

/**
 * Vendor profile.
 */
object VendorById {
  val pathTemplate = "/vendors/:id"
  /**
   * The id is URL-encoded before it is substituted, so the path stays one segment.
   */
  def url(id: Vendor.Id): String = pathTemplate.replace(":id", urlEncode(id.shows))

  def apply[M[+_]: Monad: Web: MAuth: MApplication: MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser: MVendor: Renderer]: M[String] =
    for {
      // A missing id and an unknown vendor both go through orPass instead of producing a vendor.
      vendor    <- (Web.firstLongRqParam[M]("id").orPass map { Vendor.Id(_) }) >>= { id => MVendor.findVendor[M](id).orPass }
      account   <- MAuth.authAccount
      vendorRep <- RepresentationFactory.vendorToRepresentor(vendor).representationM(account)
      params    <- Web.firstRqParams
      bounds    <- Web.getBounds
      cursor    <- MPlugin.approvedPluginsFrom(vendor._id, bounds)
      ppv       <- Plugin.authorizedLatestPublishedM(cursor.xs, account)
      // The page keeps cursor.count, the count from the unfiltered query, even though ppv may hold
      // fewer items than that.
      pageRep   <- pageRepresentation(Page(Cursor(ppv map { p => (p._1.toPluginSummary, p._2)}, cursor.count), bounds),
                     List("vendor", vendor._id.shows), Set.empty, params)
      vendorPluginList = Renderer.renderSection[M]("vendorPluginList").apply(toSoyData(("vendor", vendorRep), ("pluginsPage", pageRep)))
      // With no signed-in account, canUserEditVendor is false.
      sData = toSoyData(("vendor", vendorRep.toSoyData), ("canUserEditVendor", (account exists { User.canEditVendor(_, vendor)})))
      sections = Renderer.renderAllSections[M]("vendorHeader", "vendorDetails", "vendorSupport", "vendorContacts").apply(sData)
      page <- Renderer.renderPage[M]("vendor/details", (("vendor", vendorRep) :: ("vendorPluginList", vendorPluginList) :: sections): _*)
    } yield page
}
