/*
 * Models an add-on's icon images and turns an uploaded file into a stored Image. The upload is
 * read fully into an in-memory buffer, which is decoded as an image, probed for its MIME type,
 * then written to the file store under a unique name. If decoding or type detection yields
 * nothing, the result is None and nothing is stored.
 */
package com.atlassian.marketplace.model

import java.io.ByteArrayInputStream

import scalaz._
import scalaz.effect.{MonadIO, IO}
import scalaz.effect.kleisliEffect._
import scalaz.std.option._
import scalaz.syntax.monad._
import scalaz.syntax.show._

import com.atlassian.marketplace._
import com.atlassian.marketplace.files.FileStore
import com.atlassian.marketplace.http.UploadedFile

case class Icons(
  default: Option[Image] = None,
  tiny: Option[Image] = None) {

  override lazy val toString = "Icons(\n  default = %s\n, tiny = %s\n)".format(default.shows, tiny.shows)
}

object Icons
  extends IconsLenses {

  implicit lazy val IconsShow: Show[Icons] = shows(icons => icons.toString)
}

case class Image(
  fileName: String,
  width: Int,
  height: Int,
  imageType: String,
  altText: Option[String] = None) {

  override lazy val toString = "Image(\n  fileName = %s\n, width = %d\n, height = %d\n, imageType = %s\n, altText = %s\n)".format(
    fileName,
    width,
    height,
    imageType,
    altText)
}

object Image {

  import io._
  import MFile._

  implicit val ImageEqual: Equal[Image] = Equal.equalA
  implicit lazy val ImageShow: Show[Image] = shows(image => image.toString)

  def create[C: FileStore](fi: UploadedFile, path: NonEmptyList[String]): Kleisli[IO, C, Option[Image]] =
    // The type lambda fixes the reader environment C so Kleisli fits the one-hole M that createM
    // expects.
    createM[({type λ[+α] = Kleisli[IO, C, α]})#λ](fi, path)

  def createM[M[+_]: MonadIO: MFile](fi: UploadedFile, path: NonEmptyList[String]): M[Option[Image]] = {
    def go(bs: ByteArrayInputStream) = {
      // Reads from the buffered stream, then rewinds it for the next reader
      def read[A](f: ByteArrayInputStream => OptionT[IO, A]) =
        new OptionT[M, A]((f(bs).run >>= (a => resetStream(bs) >| a)).liftIO[M])

      for {
        image <- read(readImage)
        mimeType <- read(readType)
        // The extension comes from the MIME subtype, so "image/png" gives ".png"; liftM makes
        // these steps always succeed in OptionT.
        filename <- uniqueFileName[M](path, None, some("." + mimeType.getSubType)).liftM[OptionT]
        _ <- storeFile[M](filename, mimeType.toString, bs).liftM[OptionT]
      } yield Image(filename, image.getWidth, image.getHeight, mimeType.getSubType)
    }

    def getByteStream: IO[ByteArrayInputStream] =
      // The whole upload is buffered so that several reads can each start from its first byte.
      bracketInputStream(fi.inputStream) {
        input => readByteArray(input) >>= (b => IO(new ByteArrayInputStream(b)))
      }

    getByteStream.liftIO[M] >>= (stream => go(stream).run)
  }

}
