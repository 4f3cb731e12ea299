package com.atlassian.marketplace.http.rest.legacy

import com.atlassian.marketplace._
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.rest.representations._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.stats._
import com.atlassian.marketplace.search.{Search, SearchParams}
import com.atlassian.marketplace.auth.Authentication
import com.atlassian.marketplace.external.hamlet.{Hamlet, HamletCache}
import java.util.Date
import org.scalatra.ScalatraServlet
import scala.collection.JavaConverters._
import scalaz._, Scalaz._
import scalaz.effect.IO

object LegacyRestServlet {
  case class LegacyPluginVersion(pluginKey: String, name: String, version: String, buildNumber: Long,
    vendor: String, downloads: Int, binary: Option[String]) extends Representation
  case class LegacyPluginVersions(plugins: List[LegacyPluginVersion], offset: Int, max: Int, total: Int) extends Representation
  case class LegacyCompatibility(pluginKey: String, version: String, compatibility: String) extends Representation
  case class LegacyCompatibilities(plugins: List[LegacyCompatibility]) extends Representation

  /**
   * The plugin manager's old API: update and compatibility checks for the installed plugins an application
   * instance names, each recorded as a data-collection event, and a paged plugin search.
   * C ties every store and service to one context type, so the compiler rejects mixing components
   * built for different contexts. Each call creates a new servlet instance.
   */
  def apply[C: ConnectionManager: Search: PluginStore: DownloadTallyStore: ApplicationStore: ApplicationPluginsStore:
      VendorStore: ConfigManager: UserStore: Authentication: Hamlet: HamletCache: DataCollectionStore: SearchHistoryStore](
      context: C) =
    new ScalatraServlet with ScalatraServletFunctions[C] {
      implicit val ConnectionM = ConnectionManager[C]
      val ctx = context

      def rep(p: Plugin, v: PluginVersion): Kleisli[IO, C, LegacyPluginVersion] = for {
        vendor <- collectKO(VendorStore[C].find(p.vendorId))
        downloads <- DownloadTallyStore[C].numberOfDownloads(p)
      } yield LegacyPluginVersion(p.pluginKey, p.name, v.version, v.buildNumber, vendor.cata(_.name, ""), downloads,
        LinkFactory.versionLinks(p.pluginKey, v).find(_.rel === "binary").map(_.href.toString))

      // The installed plugins are the query parameters: each names a plugin key, its value the installed version.
      def installed: Kleisli[IO, C, List[PluginRef]] = collectK(liftKLIO[C, (String, Array[String])](
        request.getParameterMap.asScala.toStream).flatMap { case (k, vs) =>
          PluginRef.lookupPluginKeyVersion[C](PluginKeyVersion(k, vs.head)).liftMK[StreamT] }).map(_.toList)

      def appBuild = for {
        app <- ApplicationStore[C].findByKey(params("appKey"))
        bn <- liftKOIO[C, Long](params("buildNumber").parseLong.toOption)
        refs <- installed.liftMK[OptionT]
        cc <- clientContext.liftMK[OptionT]
      } yield (app, bn, refs, cc)

      // The published versions of p compatible with the application build, oldest first.
      def compatible(p: Plugin, app: Application, bn: Long) =
        p.versions.filter(v => v.status === PluginVersionPublished && v.compatible(app._id, some(bn))).sortWith(_ lt _)

      /** For each installed plugin, its newest compatible version if later than the installed one. */
      def getUpdates: Kleisli[OptT, C, String] = for {
        x <- appBuild
        (app, bn, refs, cc) = x
        _ <- PluginAuditEvent.record(UpdateEvent(cc, new Date, remoteAddr, some(app.key), some(Application.BuildNumber(bn)),
          refs)).liftMK[OptionT]
        updates <- collectK(for {
          r <- liftKLIO[C, PluginRef](refs.toStream)
          ibn <- liftKOLIO[C, Long](r.pluginBuildNum)
          p <- PluginStore[C].findByKey(r.pluginKey).mapK(optionIOToStreamIO.apply)
          v <- liftKOLIO[C, PluginVersion](compatible(p, app, bn).lastOption.filter(_.buildNumber > ibn))
          u <- rep(p, v).liftMK[StreamT]
        } yield u).liftMK[OptionT]
      } yield LegacyPluginVersions(updates.toList, 0, updates.size, updates.size).asJson

      /**
       * Whether each installed plugin stays compatible on upgrading the application to another build: its
       * installed version is, a later version is (upgradable), none is, or the plugin or version is unknown.
       */
      def getCompatibility: Kleisli[OptT, C, String] = for {
        x <- appBuild
        (app, bn, refs, cc) = x
        to <- liftKOIO[C, Long](params("upgradeBuildNumber").parseLong.toOption)
        ps <- collectK(for {
          r <- liftKLIO[C, PluginRef](refs.toStream)
          p <- collectKO(PluginStore[C].findByKey(r.pluginKey)).liftMK[StreamT]
        } yield CompatibilityCheckPluginRef(r, (p |@| r.pluginBuildNum)((p, ibn) =>
          if (p.version(ibn).exists(_.compatible(app._id, some(to)))) Compatible
          else if (compatible(p, app, to).exists(_.buildNumber > ibn)) Upgradable
          else NotCompatible).getOrElse(UnknownCompatibility))).liftMK[OptionT]
        _ <- PluginAuditEvent.record(CompatibilityCheckEvent(cc, new Date, remoteAddr, some(app.key),
          some(Application.BuildNumber(bn)), Application.BuildNumber(to), ps.toList)).liftMK[OptionT]
      } yield LegacyCompatibilities(ps.toList.map(c =>
        LegacyCompatibility(c.plugin.pluginKey, c.plugin.pluginVersion, c.compatibility.shows))).asJson

      /** A page of the plugins compatible with an application (and build, if given) matching the text q. */
      def getSearch: Kleisli[OptT, C, String] = for {
        app <- liftKOIO[C, String](param("appKey"))
        lp = LegacyParams(app, longParam("buildNum").map(Long.box).orNull, intParam("max") | 10, intParam("offset") | 0)
        sp = SearchParams(text = param("q"), application = some(lp.appKey),
          applicationBuildNumber = Option(lp.buildNum).map(_.longValue), offset = lp.offset, max = lp.max)
        _ <- SearchHistoryStore[C].record(SearchRequest.fromSearchParams(sp, remoteAddr)).liftMK[OptionT]
        r <- Search[C].findPlugins(sp).liftMK[OptionT]
        plugins <- collectK(liftKLIO[C, (Plugin, PluginVersion)](r.pvs.xs).flatMap(pv =>
          rep(pv._1, pv._2).liftMK[StreamT])).liftMK[OptionT]
      } yield LegacyPluginVersions(plugins.toList, lp.offset, lp.max, r.pvs.count).asJson

      before() { contentType = "application/json" }

      get("/pluginversion/find/updates/:appKey/:buildNumber")(runOrPass(getUpdates))
      get("/pluginversion/find/compatibility/:appKey/:buildNumber/:upgradeBuildNumber")(runOrPass(getCompatibility))
      get("/pluginversion/find/search")(runOrPass(getSearch))
    }
}
