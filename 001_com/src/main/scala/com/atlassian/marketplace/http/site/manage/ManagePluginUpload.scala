/*
 * Shows the upload form and handles the upload. The file is validated into an artifact and its
 * descriptor and kept as an artifact submission for the user. The descriptor's details are flashed
 * as lastReqParams, so the add-on form it redirects to opens filled in.
 */
package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.{MArtifactSubmission, MAuth, MConfig, MFile}
import com.atlassian.marketplace.http.{MClientSession, MFlashMessage, Web, WebUpload, toSoyData}
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.rest.representations.LinkFactory
import com.atlassian.marketplace.http.site.{Csrf, Renderer, accountOrRedirect}
import com.atlassian.marketplace.model.{ArtifactSubmission, PluginArtifact, PluginSystemVersion}
import java.util.Date
import scalaz.Monad
import scalaz.effect.MonadCatchIO
import scalaz.syntax.monad._

/**
 * The add-on upload page. An uploaded JAR, OBR or descriptor is checked and kept as the user's artifact submission; the
 * add-on form then opens filled from its descriptor, with the stored file as the binary.
 */
object ManagePluginUpload {
  val pathTemplate = "/manage/plugins/upload"

  def apply[M[+_]: Monad: Web: MAuth: MFlashMessage: Renderer]: M[String] =
    accountOrRedirect[M] >> Renderer.renderPage[M]("manage/pluginUpload",
      "pluginUpload" -> Renderer.renderSection[M]("admin.pluginUpload").apply(toSoyData()))

  def post[M[+_]: MonadCatchIO: Web: WebUpload: MAuth: MClientSession: MFlashMessage: MConfig: MFile: MArtifactSubmission]: M[Unit] =
    for {
      a <- accountOrRedirect[M]
      _ <- Csrf.check[M](pathTemplate)
      // A post without a file part named file makes the route pass.
      f <- WebUpload.rqFilePart[M]("file").orPass
      // The result is either an error message, which is flashed before redirecting back to the
      // upload page, or the artifact paired with its descriptor.
      r <- PluginArtifact.validateAndCreateArtifact[M](f.inputStream, f.name, f.contentType)
      _ <- r.fold(e => MFlashMessage.putFlashMessage[M]("error", e) >> Web.redirect[M](pathTemplate), { ad => val (art, d) = ad
        // The flashed map holds a list of values per field, in the shape of request parameters.
        // Optional descriptor fields become empty lists, and artifactId carries the new
        // submission's id.
        MArtifactSubmission.createArtifactSubmission[M](id => ArtifactSubmission(id, art, a.user._id, new Date)).flatMap(s =>
          (LinkFactory.binaryLinkM[M](art.fileName) >>= (bin => MFlashMessage.putFlashMessage[M]("lastReqParams", Map(
            "pluginKey" -> List(d.key), "name" -> d.name.toList, "version" -> d.version.toList, "binaryUrl" -> List(bin.toString),
            "pluginSystemVersion" -> List(PluginSystemVersion.key(d.pluginSystemVersion)), "artifactId" -> List(s._id.toString)))))) >>
          Web.redirect[M](ManageAddPluginForm.url)
      })
    } yield ()
}
