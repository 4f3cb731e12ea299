/*
 * Adapts Scalatra upload parts to UploadedFile and requires a WebUpload instance over Kleisli[IO,
 * C, _].
 */
package com.atlassian.marketplace.http

import java.io.InputStream
import org.scalatra.servlet.FileItem
import scalaz.Kleisli
import scalaz.effect.IO

trait ScalatraWebUploadSupport[C] {
  this: ScalatraWebSupport[C] =>

  implicit def ScalatraWebUpload: WebUpload[({type L[A] = Kleisli[IO, C, A]})#L]

  def toUploadedFile(fileItem: FileItem): UploadedFile = new UploadedFile {
    def name: String = fileItem.getName
    // Scalatra 2.3 gives the part's content type as an Option, None when blank.
    def contentType: Option[String] = fileItem.contentType
    def size: Long = fileItem.getSize
    // The part's stream is opened only when this IO is run, not when the wrapper is built.
    def inputStream: IO[InputStream] = IO(fileItem.getInputStream)
  }
}
