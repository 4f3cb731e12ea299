/*
 * Serves the legacy APR XML feed for one application, emulated from the current marketplace
 * stores. A servlet built around a context `C` answers `GET /:app/xml/:build` by looking up the
 * application, its version, every category label and the matching plugins. It then renders them
 * through a Soy template. The nested `Apr*` case classes are the shapes handed to that template.
 * Plugins, versions, contributors and screenshots are assembled as `Kleisli` computations over
 * `C`, and then collected into lists.
 */
package com.atlassian.marketplace.http.rest.legacy

import com.atlassian.marketplace._
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.rest.representations._
import com.atlassian.marketplace.model._
import com.google.template.soy.SoyFileSet
import java.text.SimpleDateFormat
import org.fusesource.scalate.layout.NullLayoutStrategy
import org.scala_tools.time.Imports._
import org.scalatra.ScalatraServlet
import org.scalatra.scalate.ScalateSupport
import scalaz._, Scalaz._
import scalaz.effect.IO

object AncientAprRestServlet {

  /**
   * This servlet emulates the legacy APR apis.
   */
  def apply[C: ConfigManager: ConnectionManager: PluginStore: ApplicationStore: ApplicationPluginsStore:
      VendorStore: UserStore: CategoryStore](context: C) = {

    new ScalatraServlet with ScalatraServletFunctions[C]
        with ScalateSupport {

      // Compiled once, on first use, from `legacy/apr.soy`, which is found on the class path
      // through `LegacyRestServlet`'s class loader.
      lazy val tofu = {
        val sfs = new SoyFileSet.Builder()
        sfs.add(LegacyRestServlet.getClass.getClassLoader.getResource("legacy/apr.soy"))
        sfs.build.compileToTofu
      }

      // Brings the context's `ConnectionManager` instance into implicit scope for the rest of the
      // servlet body.
      implicit val ConnectionM = ConnectionManager[C]

      val ctx = context

      /** Entrypoint
        */
      def getLegacyApr: Kleisli[OptionIO, C, String] = {
        def getAllLabels = CategoryStore[C].findAll.map(c => AprLabel(c.name))

        // a build of -1 selects no application version, a non-numeric build selects nothing at all
        def getAppVersion(a: Application): Option[Option[ApplicationVersion]] = {
          params.get("build").flatMap(s => s.parseLong.toOption).
            map(v => if (v == -1l) none else a.version(Application.BuildNumber(v)))
        }

        // With a known version, only plugins compatible with its build number are listed; without
        // one, every plugin of the application is listed. Each plugin is then expanded into an
        // `AprPlugin` inside the stream.
        def getCompatPlugins(a: Application, ov: Option[ApplicationVersion]) = for {
          p <- ov.cata(
            v => ApplicationPluginsStore[C].findCompatiblePlugins(a._id, v.buildNumber),
            ApplicationPluginsStore[C].findPluginsForApplication(a._id))
          ap <- AprPlugin(p).liftMK[StreamT]
        } yield ap

        for {
          // The one-hour cache setting is applied first, lifted into `OptionT`, so it is set
          // before any lookup can fail. Tracing build parameters: `-1` gives `ver = None` and all
          // plugins are listed. A number matching no version also gives `None` from `a.version`,
          // so it behaves the same. `abc` makes `getAppVersion` return `None`, which ends the
          // whole computation with no result.
          _ <- cacheFor(1.hour).liftMK[OptionT]
          app <- ApplicationStore[C].findByKey(params("app"))
          ver <- liftKOIO[C, Option[ApplicationVersion]](getAppVersion(app))
          allLabels <- collectK(getAllLabels).liftMK[OptionT]
          plugins <- collectK(getCompatPlugins(app, ver)).liftMK[OptionT]
        } yield tofu.newRenderer("com.atlassian.marketplace.apr.shuttle").setData(toSoyData(
            "app" -> AprApp(app, ver).toSoyData,
            "labels" -> allLabels,
            "plugins" -> plugins
          )(SoyDataFormatter.DefaultSoyDataFormatter)).render
      }

      // `current` is the requested build, `latest` is the latest published version, and `all`
      // holds only versions whose status is published.
      case class AprApp(name: String, current: Option[AprAppBuild], latest: Option[AprAppBuild],
        all: List[AprAppBuild]) extends Representation
      object AprApp {
        def apply(app: Application, ver: Option[ApplicationVersion]): AprApp =
          AprApp(app.key, ver.map(AprAppBuild(_)), app.latestPublished.map(AprAppBuild(_)),
            app.versions.filter(_.status === ApplicationVersionPublished).map(AprAppBuild(_)))
      }
      case class AprAppBuild(version: String, build: Long) extends Representation
      object AprAppBuild {
        def apply(v: ApplicationVersion): AprAppBuild = AprAppBuild(v.version, v.buildNumber)
      }

      case class AprLabel(key: String, name: String) extends Representation
      object AprLabel {
        def apply(label: String) = new AprLabel(encodeKey(label), label)

        // label keys are "category." followed by the lower-cased name with spaces turned into dots
        def encodeKey(s: String) = "category." + s.toLowerCase.replaceAll(" ", ".")
      }

      case class AprPlugin(key: String, name: String, vendor: AprVendor, homepage: String, jira: String, description: String,
        versions: List[AprPluginVersion], labels: List[String], supportedBy: String) extends Representation
      object AprPlugin {
        def apply(p: Plugin): Kleisli[IO, C, AprPlugin] = {
          def getVersions = for {
            // Only published plugin versions are turned into `AprPluginVersion` entries.
            v <- liftKLIO[C, PluginVersion](p.versions.filter(_.status === PluginVersionPublished).toStream)
            av <- AprPluginVersion(p, v).liftMK[StreamT]
          } yield av

          for {
            vendor <- collectKO(VendorStore[C].find(p.vendorId)).map(_.get)
            versions <- collectK(getVersions)
          } yield AprPlugin(
            p.pluginKey,
            p.name,
            AprVendor(vendor),
            p.links.homepage.map(_.toString).getOrElse(""),
            p.links.homepage.map(_.toString).getOrElse(""),
            p.description getOrElse "",
            versions.toList,
            p.categories.map(AprLabel.encodeKey),
            p.latestPublished.map { v =>
              // `supportedBy` comes from the latest published version: Atlassian support gives
              // "Atlassian", vendor support gives the vendor's name, and other types give an empty
              // string. A plugin with no published version also gets an empty string.
              v.supportType match {
                case AtlassianSupported => "Atlassian"
                case VendorSupported => vendor.name
                case _ => ""
              }
            } getOrElse ""
          )
        }
      }

      case class AprVendor(name: String, email: String, url: String) extends Representation
      object AprVendor {
        def apply(v: Vendor): AprVendor = AprVendor(v.name, v.email, v.uri.map(_.toString).getOrElse(""))
      }

      case class AprPluginVersion(version: String, build: Long, releaseDate: String, state: String,
        compatibility: AprPluginVersionCompatibility, license: AprLicense, source: String, binary: String,
        docs: String, contributors: List[AprContributor], screenshot: Option[AprScreenshot]) extends Representation
      object AprPluginVersion {
        def apply(p: Plugin, v: PluginVersion): Kleisli[IO, C, AprPluginVersion] = {
          def getContribs = for {
            c <- liftKLIO[C, Contributor](v.contributors.toStream)
            // The user lookup yields an option, which is turned into a stream, so a contributor
            // whose user is not found adds no entry.
            u <- UserStore[C].find(c.user).mapK(optionIOToStreamIO.apply)
          } yield AprContributor(u.displayName, c.role.shows)

          for {
            contribs <- collectK(getContribs)
            // Only the first screenshot is used; a version with no screenshots gets `None`.
            ss <- v.screenshots.headOption.cata(
              s => collectKO(AprScreenshot(p, v, s)),
              liftK[IO, C, Option[AprScreenshot]](none.point[IO]))
            links <- LinkFactory.pluginVersionToLinker(v).linksMap(p)
          } yield {
            // The first compatibility entry supplies the min and max build numbers.
            val compat = v.compatibilities.head
            // Closed-source and commercial licenses become "CommercialLicense", carrying the href
            // of the `license` link, or an empty string if that link is absent. Every other
            // license becomes "FreeLicense", carrying the license's shown name.
            val license = v.license match {
              case AtlassianClosedSourceLicense | CommercialLicense =>
                AprLicense("CommercialLicense", links.find(_.rel === "license").map(_.href.toString).getOrElse(""))
              case _ =>
                AprLicense("FreeLicense", v.license.shows)
            }
            // A new `SimpleDateFormat` is built on each call, which keeps that non-thread-safe
            // class out of shared state. Missing links for source, binary and docs become empty
            // strings.
            AprPluginVersion(
              version = v.version,
              build = v.buildNumber,
              releaseDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(v.release.date),
              state = if (v.stable) "stable" else "beta",
              compatibility = AprPluginVersionCompatibility(compat.min, compat.max),
              license = license,
              source = links.find(_.rel === "source").map(_.href.toString).getOrElse(""),
              binary = links.find(_.rel === "binary").map(_.href.toString).getOrElse(""),
              docs = links.find(_.rel === "documentation").map(_.href.toString).getOrElse(""),
              contributors = contribs.toList,
              screenshot = ss
            )
          }
        }
      }
      case class AprPluginVersionCompatibility(min: Long, max: Long) extends Representation
      case class AprLicense(licenseType: String, data: String) extends Representation
      case class AprContributor(name: String, role: String) extends Representation
      case class AprScreenshot(url: String, width: Int, height: Int) extends Representation
      object AprScreenshot {
        /**
         * Yields nothing when no base URI is configured, or when the screenshot has no `binary`
         * link. In either case the plugin version simply gets no screenshot.
         */
        def apply(p: Plugin, v: PluginVersion, ss: Screenshot): Kleisli[OptionIO, C, AprScreenshot] = for {
          baseUri <- ConfigManager[C].baseUri.mapK(optionToOptionIO)
          linksMap <- LinkFactory.screenshotToLinker((p, v, ss)).linksMap.liftMK[OptionT]
          url <- liftKOIO[C, String](linksMap.find(_.rel === "binary").map(_.href.toString))
        } yield AprScreenshot(url, ss.image.width, ss.image.height)
      }

      // Runs before each request: it turns off Scalate layouts and marks the response as XML.
      before() {
        templateEngine.layoutStrategy = NullLayoutStrategy
        contentType = "application/xml"
      }

      // Both path segments come from `params`: `app` selects the application, and `build` feeds
      // `getAppVersion`.
      get("/:app/xml/:build")(runOrPass(getLegacyApr))
    }
  }
}
