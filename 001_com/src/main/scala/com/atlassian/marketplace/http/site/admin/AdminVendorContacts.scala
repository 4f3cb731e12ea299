/*
 * Renders the admin page of vendor contacts for a chosen application, or for every vendor when the
 * key is "all". The handler checks admin access, reads the "application" request parameter and
 * loads published app summaries. Only when a key is given does it stream vendors into
 * representations built for the current account. Lookup for one app chains the application, its
 * plugins and each plugin's vendor, then drops duplicates.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.http.site.{getPublishedAppSummaryReps, Renderer}
import _root_.com.atlassian.marketplace.{MApplication, MApplicationPlugins, MAuth, MConfig, MUser, MVendor}
import com.atlassian.marketplace.http.rest.representations.{RepresentationFactory, VendorRep}
import com.atlassian.marketplace.http.toSoyData
import com.atlassian.marketplace.model.Vendor
import scalaz.{Monad, StreamT}
import scalaz.std.option.some
import scalaz.syntax.monad._
import scalaz.syntax.std.option._

/**
 * Controller for the page where a site administrator can see vendor contact information.
 */
object AdminVendorContacts {
  def apply[M[+_]: Monad: Web: MAuth: MConfig: MApplication: MApplicationPlugins: MUser: MVendor: Renderer]: M[String] = {
    for {
      account <- asAdminOrRedirect[M]
      selectedApp <- Web.firstRqParam[M]("application")
      applications <- getPublishedAppSummaryReps[M]
      // With no application parameter, the section is rendered with an empty vendor list.
      vendors <- selectedApp.cata(getVendorsForApp[M](_, account).toStream, Stream.empty.point[M])
      contacts = Renderer.renderSection[M]("admin.vendorContacts").apply(
        toSoyData("vendors" -> vendors, "applications" -> applications, "applicationKey" -> selectedApp))
      page <- Renderer.renderPage[M]("manage/vendor-contacts", "vendorContacts" -> contacts)
    } yield page
  }

  private def getVendorsForApp[M[+_]: Monad: MConfig: MApplication: MApplicationPlugins: MUser: MVendor]
      (appKey: String, account: Account): StreamT[M, VendorRep] =
    // Each vendor's representation is computed in M and lifted back into the stream, one element
    // per vendor.
    vendors(appKey).flatMap(v =>
      RepresentationFactory.vendorToRepresentor(v).representationM(some(account)).liftM[StreamT])

  def vendors[M[+_]: Monad: MApplication: MApplicationPlugins: MVendor](appKey: String): StreamT[M, Vendor] =
    // The match ignores case, so "ALL" also lists every vendor, with no bounds.
    if (appKey.equalsIgnoreCase("all"))
      StreamT.fromStream(MVendor.findAllVendors[M](bounds = None).map(_.xs))
    else
      vendorsForApp(appKey)

  def vendorsForApp[M[+_]: Monad: MApplication: MApplicationPlugins: MVendor](appKey: String): StreamT[M, Vendor] = {
    // This does a fairly inefficient N+1 query
    def vs: StreamT[M, Vendor] =
      for {
        // App may not exist
        a <- StreamT.fromStream(MApplication.findApplicationByKey[M](appKey).map(_.toStream))
        p <- StreamT.fromStream(MApplicationPlugins.findPluginsForApplication[M](a._id))
        v <- StreamT.fromStream(MVendor.findVendor[M](p.vendorId).map(_.toStream))
      } yield v

    // The whole stream is collected in M before distinct runs, because a vendor with several
    // plugins appears once per plugin. For example, three plugins from two vendors give three
    // hits, reduced to two.
    StreamT.fromStream(vs.toStream.map(_.distinct))
  }
}
