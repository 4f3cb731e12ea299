package com.atlassian.marketplace.http

trait WebUpload[M[_]] {
  /**
   * Looks up the uploaded part by its multipart form parameter name; None when the request has no such part.
   */
  def rqFilePart(name: String): M[Option[UploadedFile]]
}

object WebUpload {
  /**
   * Forwards to the implicit WebUpload instance for M.
   */
  def rqFilePart[M[+_]](name: String)(implicit M: WebUpload[M]): M[Option[UploadedFile]] =
    M.rqFilePart(name)
}
