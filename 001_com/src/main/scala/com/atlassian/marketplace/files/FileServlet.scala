/*
 * Serves stored files over HTTP GET for any path by asking the implicit FileStore for the file
 * named by the wildcard path and streaming it into the response. The lookup runs as a Kleisli over
 * OptionT[IO], so a missing file yields None and the route passes. A found file either gets a 304
 * or full caching headers plus its bytes.
 */
package com.atlassian.marketplace.files

import com.atlassian.marketplace.http.httpDateFormatter
import org.scalatra.ScalatraServlet
import org.scala_tools.time.Imports._
import scalaz.Kleisli._
import scalaz.effect._

object FileServlet {
  def apply[C](files: C)(implicit store: FileStore[C]): ScalatraServlet = new ScalatraServlet {
    get("/*") {
      // When the store finds nothing, pass() hands the request on to later routes; the IO runs
      // only at this point.
      serve.run(files).getOrElse(pass()).unsafePerformIO
    }

    type FileAction[A] = scalaz.Kleisli[({type λ[+α] = scalaz.OptionT[IO, α]})#λ, C, A]

    def serve: FileAction[Unit] =
      FileStore(store).serve(params("splat"), writeToResponse).map {_ => ()}

    def writeToResponse(f: StoredFile) = IO {
      val ifModified = request.getDateHeader("If-Modified-Since")
      // getDateHeader returns -1 when the header is absent, hence the > 0 test. Both sides are cut
      // to whole seconds because HTTP dates carry no milliseconds, e.g. lastModified 12,345 ms
      // against a header of 12,000 ms gives 12 <= 12, so 304.
      if (ifModified > 0 && f.lastModified.getMillis / 1000 <= ifModified / 1000) {
        response.setStatus(304)
      } else {
        val now = DateTime.now
        contentType = f.contentType
        response.setHeader("Date", httpDateFormatter.print(now))
        response.setHeader("Cache-Control", "max-age=31556926, public")
        response.setHeader("Expires", httpDateFormatter.print(now + 1.year))
        response.setHeader("Last-Modified", httpDateFormatter.print(f.lastModified))
        response.setHeader("ETag", f.md5)
        org.scalatra.util.io.copy(f.inputStream, response.getOutputStream)
      }
    }
  }
}
