/*
 * Renders an admin page for rejecting a plugin or one of its marketplace versions. It requires an
 * admin account, finds the plugin from the "key" request parameter, chooses the version by which
 * form object this is, and renders "admin/reject" with an embedded rejection form section.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace._
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory
import com.atlassian.marketplace.http.site.Renderer
import com.atlassian.marketplace.model.{Plugin, PluginVersion}
import scalaz.Monad
import scalaz.std.option._
import scalaz.syntax.monad._

sealed trait AdminRejectForm {
  def apply[M[+_]: Monad: Web: Renderer: MAuth: MConfig: MApplication: MApplicationPlugins:
    MDownloadTally: MPlugin: MUser: MVendor]: M[String] =
    for {
      account <- asAdminOrRedirect[M]
      // If "key" is absent or names no plugin, orPass ends the chain here.
      found <- Web.firstRqParam[M]("key").orPass >>= { s ⇒ MPlugin.findPluginByKey[M](s).orPass }
      version <- version[M](found)
      rep <- RepresentationFactory.pluginAndVersionToRepresentor((found, version)).representationM(some(account))
      page <- Renderer.renderPage[M]("admin/reject", "objName" -> rep.name, "rejType" -> rejType, "rejectionForm" ->
        Renderer.renderSection[M]("admin.rejectionForm").apply(toSoyData("rejType" -> rejType, "obj" -> rep)))
    } yield page

  // the plugin form rejects the latest version, the marketplace version form the one named by "buildNum"
  final def version[M[+_]: Monad: Web](p: Plugin): M[PluginVersion] =
    this match {
      case AdminRejectPluginForm ⇒ p.latest.point[M]
      // The optional build number is flat-mapped into the lookup, so a missing "buildNum" and an
      // unknown build number both end in orPass.
      case AdminRejectMarketplaceVersionForm ⇒ (Web.firstLongRqParam[M]("buildNum") map { _ >>= { bn ⇒
        p.versionFromAllCollections(Plugin.BuildNumber(bn))
      }}).orPass
    }

  /**
   * The trait is sealed and these two objects are its only subtypes, so this match covers every
   * case.
   */
  final val rejType: String = this match {
    case AdminRejectPluginForm ⇒ "plugin"
    case AdminRejectMarketplaceVersionForm ⇒ "marketplace version"
  }
}

object AdminRejectPluginForm extends AdminRejectForm
object AdminRejectMarketplaceVersionForm extends AdminRejectForm
