package com.atlassian.marketplace.http

import java.io.InputStream
import scalaz.effect.IO

/**
 * inputStream is wrapped in IO, so the stream is only obtained when that action runs; size is in
 * bytes.
 */
trait UploadedFile {

  /** Returns the name of the parameter in the multipart form.
    */
  def name: String

  /** Returns the MIME type of the uploaded file provided by the client.
    */
  def contentType: Option[String]

  /** Returns the size in bytes of the uploaded file.
    */
  def size: Long

  /** Returns an input stream containing the uploaded file.
    */
  def inputStream: IO[InputStream]
}
