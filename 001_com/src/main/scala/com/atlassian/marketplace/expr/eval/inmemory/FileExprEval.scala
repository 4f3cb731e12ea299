/*
 * Runs a free-monad program of file operations against an immutable in-memory map from file name
 * to stored file, giving back the result and the final map. Each step is taken with resume, and
 * the rest of the program runs recursively on the updated map.
 */
package com.atlassian.marketplace.expr.eval.inmemory

import java.io.ByteArrayInputStream

import com.atlassian.marketplace.expr.{DeleteFile, FileExpr, ServeFile, StoreFile}
import com.atlassian.marketplace.files.StoredFile
import com.atlassian.marketplace.io._
import org.apache.commons.codec.digest.DigestUtils
import org.joda.time.DateTime

import scalaz.{Free, -\/, \/-}
import scalaz.effect.IO
import scalaz.syntax.applicative._

object FileExprEval {
  def apply[A](a: Free[FileExpr, A], fs: Map[String, StoredFile]): IO[(A, Map[String, StoredFile])] =
    a.resume match {
      case \/-(value) => (value, fs).point[IO]
      case -\/(expr) =>
        expr match {
          // The whole stream is read into memory for its length and MD5 hex digest, and storing an
          // existing name replaces the old entry.
          case StoreFile(fn, ct, is, a) =>
            for {
              bs <- readByteArray(is)
              sf = new StoredFile(new ByteArrayInputStream(bs), ct, fn, bs.length, DigestUtils.md5Hex(bs), new DateTime())
              res <- apply(a, fs + (fn -> sf))
            } yield res
          case ServeFile(fn, f, g) =>
            // A missing name reaches f as None; each serve reads the stored bytes from the start.
            IO(fs.get(fn) map { sf => sf.inputStream.reset(); sf }).flatMap(f).flatMap(a => apply(g(a), fs))
          // Deleting an absent name leaves the map unchanged.
          case DeleteFile(fn, a) => apply(a, fs - fn)
        }
    }
}
