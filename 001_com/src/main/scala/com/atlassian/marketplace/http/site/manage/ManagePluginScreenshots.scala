/*
 * Lists and adds screenshots for an add-on the signed-in user may edit. Both handlers resolve the
 * plugin through editable. The post stores the uploaded image and passes a copy of the latest
 * version, with the new screenshot appended, to addOrReplaceVersionAndIndexM. It then redirects
 * back to the page.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.{MApplication, MApplicationPlugins, MAuth, MConfig, MDownloadTally, MFile, MPlugin, MSearch, MUser, MVendor}
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.{MClientSession, MFlashMessage, Web, WebUpload, toSoyData, urlEncode}
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory
import com.atlassian.marketplace.http.site.{Csrf, Renderer, accountOrRedirect}
import com.atlassian.marketplace.model._
import java.util.Date
import scalaz.{Monad, NonEmptyList}
import scalaz.effect.MonadIO
import scalaz.std.option._
import scalaz.syntax.monad._
import scalaz.syntax.std.option._

/**
 * The screenshots of an add-on's latest version: listed, and added one at a time (a name and an image).
 */
object ManagePluginScreenshots {
  val pathTemplate = "/manage/plugins/:key/screenshots"

  def editable[M[+_]: Monad: Web: MPlugin: MVendor](a: Account): M[Plugin] =
    // The route passes when the key parameter is missing, no plugin has that key, or the account
    // cannot edit it. Otherwise the plugin itself is returned.
    Web.firstRqParam[M]("key").orPass >>= (MPlugin.findPluginByKey[M](_).orPass) >>= (p =>
      (User.canEditPluginM[M, Plugin](a, p) >>= (Web.passUnless[M](_))) >| p)

  def apply[M[+_]: Monad: Web: MAuth: MConfig: MApplication: MApplicationPlugins: MDownloadTally: MPlugin: MUser: MVendor: Renderer]: M[String] =
    for {
      a <- accountOrRedirect[M]
      p <- editable[M](a)
      // The representation pairs the plugin with its latest version, the same version whose
      // screenshots are listed.
      rep <- RepresentationFactory.pluginAndVersionToRepresentor((p, p.latest)).representationM[M](some(a))
      page <- Renderer.renderPage[M]("manage/screenshots", "plugin" -> rep, "manageScreenshots" -> Renderer.renderSection[M](
        "admin.manageScreenshots").apply(toSoyData("plugin" -> rep, "screenshots" -> p.latest.screenshots.map(_.name))))
    } yield page

  def post[M[+_]: MonadIO: Web: WebUpload: MAuth: MClientSession: MFlashMessage: MApplicationPlugins: MDownloadTally: MFile: MPlugin: MSearch: MVendor]: M[Unit] =
    for {
      a <- accountOrRedirect[M]
      p <- editable[M](a)
      // The page URL with the URL-encoded plugin key in place of :key. It serves both as the CSRF
      // check's URL and as the redirect target.
      back = pathTemplate.replace(":key", urlEncode(p.pluginKey))
      _ <- Csrf.check[M](back)
      name <- Web.firstRqParam[M]("name")
      // The image is stored under the plugin key and screenshots only when a file was uploaded;
      // with no upload, the result is none.
      img <- WebUpload.rqFilePart[M]("screenshot") >>= (_.cata(Image.createM[M](_, NonEmptyList(p.pluginKey, "screenshots")), none.point[M]))
      // A screenshot needs both a name and an image, since ^ gives None if either is absent. It
      // goes after the existing screenshots, and the change is stamped with the current time and
      // user.
      _ <- ^(name, img)(Screenshot(_, _, None)).cata(s => Plugin.addOrReplaceVersionAndIndexM[M](p, p.latest.copy(screenshots =
        p.latest.screenshots :+ s), Modification(new Date, a.user._id)) >> MFlashMessage.putFlashMessage[M]("info", "Added " + s.name),
        MFlashMessage.putFlashMessage[M]("error", "A screenshot needs a name and an image"))
      _ <- Web.redirect[M](back)
    } yield ()
}
