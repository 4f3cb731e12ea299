package com.atlassian.marketplace.http

import java.io.InputStream
import org.apache.commons.fileupload.FileItem
import scalaz.Kleisli
import scalaz.effect.IO

trait ScalatraWebUploadSupport[C] {
  this: ScalatraWebSupport[C] =>

  implicit def ScalatraWebUpload: WebUpload[({type L[A] = Kleisli[IO, C, A]})#L]

  def toUploadedFile(fileItem: FileItem): UploadedFile = new UploadedFile {
    def name: String = fileItem.getName
    // getContentType may return null; Option turns that into None.
    def contentType: Option[String] = Option(fileItem.getContentType)
    def size: Long = fileItem.getSize
    // The stream is opened only when the IO runs.
    def inputStream: IO[InputStream] = IO(fileItem.getInputStream)
  }
}
