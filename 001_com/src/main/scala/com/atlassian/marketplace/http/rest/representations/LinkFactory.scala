package com.atlassian.marketplace.http.rest.representations

import bigtop.core.Url
import com.atlassian.marketplace.{AbsoluteURI, MConfig, MVendor}
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.http.{Links, Page, URL, urlBuilder}
import com.atlassian.marketplace.http.rest.resources.apiVersion
import com.atlassian.marketplace.model._
import scalaz.{Kleisli, Monad}
import scalaz.Scalaz._
import scalaz.effect.IO

/**
 * Links of the resources: `self` is the REST resource under /rest/1.0, `alternate` the site page. They stay relative to
 * the site, except the binary links of stored files, which are made absolute against the configured CDN or the
 * site's base URI because they are handed out as they are (downloads, redirects).
 */
object LinkFactory {
  def rest(ps: String*): URL = Url(urlPath = apiVersion ++ ps)
  def site(ps: String*): URL = Url(urlPath = ps.toList)
  def html(u: URL, rel: String) = Link(u, rel, some("text/html"))
  private def links(self: URL, alternate: URL) = List(Link(self, "self"), html(alternate, "alternate"))

  def pluginLinks(key: String) = links(rest("plugins", key), site("plugins", key))
  def categoryLinks(name: String) = links(rest("plugins").query("category" -> name), site("plugins").query("category" -> name))
  def applicationLinks(key: String) = links(rest("applications", key), site("plugins", "app", key))
  def vendorLinks(id: Vendor.Id) = links(rest("vendors", id.toString), site("vendors", id.toString))
  def userLinks(id: User.Id) = links(rest("users", id.toString), site("users", id.toString))
  def reviewsLinks(key: String) = links(rest("plugins", key, "reviews"), site("plugins", key, "reviews"))
  def reviewLink(key: String, r: Review) = Link(rest("plugins", key, "reviews", r._id.toString), "self")

  /** The version's pages, its download (recorded by /download, when it has a binary) and its release links. */
  def versionLinks(key: String, v: PluginVersion): Links = {
    val (bn, l) = (v.buildNumber.toString, v.links)
    links(rest("plugins", key, "version", v.version), site("plugins", key, "version", bn)) ++
      List(html(site("plugins", key, "version", bn, "support"), "support")) ++
      l.binary.map(_ => Link(site("download", "plugins", key, "version", bn), "binary")) ++
      List("release-notes" -> l.releaseNotes, "javadocs" -> l.javadocs, "documentation" -> l.documentation,
        "license" -> (l.license orElse v.license.uri), "source" -> l.source, "learn-more" -> l.learnMore,
        "evaluation-license" -> l.evaluationLicense, "purchase" -> l.purchase, "eula" -> l.eula, "donate" -> l.donate).
        flatMap { case (rel, u) => u.map(x => Link(URL(x.toString), rel)) }
  }

  /** A stored file under /files, absolute against the CDN's base URI (configCloudfront), or else the site's. */
  def binaryLinkM[M[+_]: MConfig: Monad](fileName: String): M[URL] =
    (MConfig.configCloudfront[M] |@| MConfig.configBaseUri[M]) { (cf, base) =>
      URL.makeAbsolute(site("files" :: fileName.split('/').toList: _*), cf.map(_.baseUri) orElse base getOrElse AbsoluteURI.root)
    }

  def imageLinksM[M[+_]: MConfig: Monad](i: Image): M[Links] =
    binaryLinkM[M](i.fileName) map (u => List(Link(u, "binary", some("image/" + i.imageType))))

  def canEditM[M[+_]: MVendor: Monad](p: Plugin, a: Option[Account]): M[Boolean] =
    a.cata(User.canEditPluginM[M, Plugin](_, p), false.point[M])

  implicit class pluginToLinker(p: Plugin) {
    /** With the `edit` page for an account that may edit the plugin. */
    def linksM[M[+_]: MVendor: Monad](a: Option[Account]): M[Links] =
      canEditM[M](p, a) map (e => pluginLinks(p.pluginKey) ++ e.option(html(site("manage", "plugins", p.pluginKey), "edit")))
  }

  implicit class pluginAndVersionToLinker(pv: (Plugin, PluginVersion)) {
    def linksM[M[+_]: MVendor: Monad](a: Option[Account]): M[Links] = {
      val (p, v) = pv
      canEditM[M](p, a) map { e =>
        pluginLinks(p.pluginKey) ++ versionLinks(p.pluginKey, v).filter(_.rel === "binary") ++
          e.option(List(html(site("manage", "plugins", p.pluginKey), "edit"),
            html(site("manage", "plugins", p.pluginKey, "versions", v.buildNumber.toString), "edit-version"))).orZero
      }
    }
  }

  implicit class pluginVersionToLinker(v: PluginVersion) {
    def linksMap[C](p: Plugin): Kleisli[IO, C, Links] = Kleisli(_ => IO(versionLinks(p.pluginKey, v)))
  }

  implicit class screenshotToLinker(pvs: (Plugin, PluginVersion, Screenshot)) {
    def linksMap[C: ConfigManager]: Kleisli[IO, C, Links] = imageLinksM[Kleisli[IO, C, +?]](pvs._3.image)
  }

  implicit class imageToLinker[P](pi: (P, Image))(implicit id: PluginIdentifier[P]) {
    def iconLinksM[M[+_]: MConfig: Monad]: M[Links] = imageLinksM[M](pi._2)
  }

  implicit class pluginListingToLinker(l: PluginListing) {
    /** With the support page and, when the plugin has one, the binary of its tiny icon. */
    def linksM[M[+_]: MConfig: Monad]: M[Links] =
      l.icon.map(i => binaryLinkM[M](i.fileName)).sequence map { icon =>
        pluginLinks(l.pluginKey) ++ List(html(site("plugins", l.pluginKey, "support"), "support")) ++ icon.map(Link(_, "icon"))
      }
    def linksMap[C: ConfigManager]: Kleisli[IO, C, Links] = linksM[Kleisli[IO, C, +?]]
  }

  implicit class vendorListingToLinker(l: VendorListing) {
    def linksMap: Links = vendorLinks(l._id)
  }

  /** The page itself and its neighbours, by offset and limit. */
  def pageLinks(u: URL, p: Page[_]): Links = {
    def at(rel: String)(b: QueryBounds) = Link(u ++? ("offset" -> b.offset.toString, "limit" -> b.limit.toString), rel)
    at("self")(p.bounds) :: (p.prev.map(at("prev")).toList ++ p.next.map(at("next")))
  }

  /** The page itself and its neighbours, under /rest/1.0/plugins/<path>, keeping the request's other parameters. */
  implicit class pagedPluginSummaryCollectionToLinker[A](ps: Page[A]) {
    def linksMap(path: List[String], categories: Set[String], params: Map[String, String]): Links =
      pageLinks(rest("plugins" :: path: _*).query((params -- List("offset", "limit", "category")).toList ++
        categories.map("category" -> _)), ps)
  }
}
