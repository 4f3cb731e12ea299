/*
 * Serves the REST routes that upload and delete plugin artifact submissions. A POST to
 * uploads/artifact checks the account, reads the uploaded file and validates it into a plugin
 * artifact. It then stores a new submission, optionally deletes an earlier one, and answers with
 * the file id, name, size and plugin key. A DELETE to uploads/artifact/<id> removes a submission
 * and its file. Each handler is written for any monad M with the needed capabilities and runs as a
 * Kleisli over IO that reads the context C.
 */
package com.atlassian.marketplace.http.rest.resources

import java.util.Date

import bigtop.routes.core.{PLiteral, PMatch, PNil}
import com.atlassian.marketplace.MArtifactSubmission
import com.atlassian.marketplace.MAuth
import com.atlassian.marketplace.MFile
import com.atlassian.marketplace.auth.{Authentication, AuthenticationSupport}
import com.atlassian.marketplace.files.FileStore
import com.atlassian.marketplace.http.{ScalatraWebUploadSupport, UploadedFile, Web, WebUpload}
import com.atlassian.marketplace.model.{ArtifactSubmission, ArtifactSubmissionStore, ConfigManager, ConnectionManager, PluginArtifact}
import com.atlassian.marketplace.http.rest.representations.Representation
import scalaz.{Kleisli, Monad}
import scalaz.effect.{IO, MonadCatchIO}
import scalaz.effect.kleisliEffect._
import org.scalatra.servlet.FileUploadSupport
import Web._

import scalaz.Scalaz._

object Uploads {
  val uploads = "uploads"
  val artifact: PLiteral[PLiteral[PNil]] = uploads :/: "artifact" :/: end

  /**
   * The third segment is matched by Args.ArtifactSubmissionId and handed to the Delete route's
   * function as its id.
   */
  val artifactById: PLiteral[PLiteral[PMatch[ArtifactSubmission.Id, PNil]]] =
    uploads :/: "artifact" :/: Args.ArtifactSubmissionId :/: end

  case class UploadedFileInfoRepresentation(id: Long, name: String, size: Long) extends Representation
  case class UploadedPluginInfoRepresentation(pluginKey: String) extends Representation
  case class ArtifactUploadResponseRepresentation(file: UploadedFileInfoRepresentation,
    details: UploadedPluginInfoRepresentation) extends Representation

  object Post {
    def apply[C: ArtifactSubmissionStore: Authentication: AuthenticationSupport:
        ConnectionManager: FileStore: ConfigManager](context: C) =
      new RestRoot(context) with ScalatraWebUploadSupport[C] {
        // A multipart file part, or else the raw body named by the query parameter
        implicit val ScalatraWebUpload = new WebUpload[KIO] { def rqFilePart(name: String) =
          Kleisli((_: C) => IO(kernel.asInstanceOf[FileUploadSupport].fileParams(kernel.request).get(name).map(toUploadedFile) orElse
            Option(kernel.request.getParameter(name)).map(file => new UploadedFile { val name = file
              def contentType = Option(kernel.request.getContentType); def size = kernel.request.getContentLengthLong
              def inputStream = IO(kernel.request.getInputStream) }))) }
        // The type lambda fixes M to Kleisli[IO, C, _], so the generic handler reads this route's
        // context.
        artifact >> { run(postArtifact[({ type λ[+α] = Kleisli[IO, C, α] })#λ]) }
      }

    def postArtifact[M[+_]: MonadCatchIO: MArtifactSubmission: MAuth: MFile: Web: WebUpload]: M[String] = {
      // Answers with JSON only when the client says it accepts it, plain text otherwise
      def setAjaxContentType: M[Unit] =
        for {
          accept ← Web.rqHeader[M]("Accept")
          _ ← Web.setResponseHeader("Content-Type",
            if (accept map { _ contains "application/json" } getOrElse false) "application/json" else "text/plain")
        } yield ()

      // Unauthenticated requests halt here, before any part of the upload is read.
      accountOrHaltUnauthorized[M] flatMap { a ⇒
        for {
          uploadedFile ← WebUpload.rqFilePart("file").orPass
          // A missing or non-numeric previousArtifact gives None, so no earlier submission is
          // deleted.
          previousArtifactId ← Web.firstLongRqParam("previousArtifact") map { _ map { ArtifactSubmission.Id(_) } }
          maybeArtifact ← PluginArtifact.validateAndCreateArtifact(uploadedFile.inputStream,
            uploadedFile.name, uploadedFile.contentType)
          // On Left, validation failed and the error text becomes a 400 body with an empty result.
          // On Right, a pair holds the artifact and details whose key is the plugin key.
          result ← maybeArtifact.fold(
            e ⇒ Web.finishWith(400, Nil, some(e)) >| "",
            artifactAndDetails ⇒ for {
              // The store fills the id placeholder, and as._id is later sent back to the client as
              // the file id.
              as ← MArtifactSubmission.createArtifactSubmission[M](
                ArtifactSubmission(_, artifactAndDetails._1, a.user._id, new Date))
              // The earlier submission is deleted only after the new one is stored. sequenceU
              // turns Option[M[Boolean]] into M[Option[Boolean]], and the response never uses that
              // value.
              previousArtifact ← previousArtifactId map { id ⇒
                ArtifactSubmission.deleteSubmissionAndFileById[M](a, id)
              } sequenceU;
              _ ← setAjaxContentType
            } yield ArtifactUploadResponseRepresentation(
              UploadedFileInfoRepresentation(as._id, uploadedFile.name, uploadedFile.size),
              UploadedPluginInfoRepresentation(artifactAndDetails._2.key)).asJson
          )
        } yield result
      }
    }
  }

  object Delete {
    def apply[C: ArtifactSubmissionStore: Authentication: AuthenticationSupport:
        ConnectionManager: FileStore: ConfigManager](context: C) =
      new RestRoot(context) {
        artifactById >> { id: ArtifactSubmission.Id ⇒ run(deleteArtifact[({ type λ[+α] = Kleisli[IO, C, α] })#λ](id)) }
      }

    def deleteArtifact[M[+_]: Monad: MArtifactSubmission: MAuth: MFile: Web](id: java.lang.Long): M[Unit] =
      accountOrHaltUnauthorized[M] flatMap { a ⇒
        for {
          deleted ← ArtifactSubmission.deleteSubmissionAndFileById[M](a, id)
          // When the delete reports false, the response ends with status 403 and no extra headers.
          _ ← if (deleted) ().point[M] else Web.finishWith(403, Nil)
        } yield ()
      }
  }
}
