/*
 * Runs a free-monad program of file instructions as IO against a GridFS store built from the given
 * database, serving, storing or deleting files by name one instruction at a time, strictly in
 * order.
 */
package com.atlassian.marketplace.model.mongo.eval

import scalaz._
import scalaz.effect.IO
import scalaz.std.option._
import scalaz.syntax.applicative._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}

import com.mongodb.casbah.MongoDB
import com.mongodb.casbah.gridfs.GridFSDBFile

import com.atlassian.marketplace.model.mongo.GFS
import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.files.StoredFile

object FileExprEval {
  
  def apply(db: MongoDB): IO[FileExprEval] = GFS(db) map { gfs =>
    // Missing content type or file name become null, and the upload date becomes a Joda DateTime.
    def storedFile(f: GridFSDBFile) = StoredFile(f.inputStream, f.contentType.orNull, f.filename.orNull,
      f.length, f.md5, new org.joda.time.DateTime(f.uploadDate.getTime)) 

    new FileExprEval {
      // resume yields either the next instruction with its continuation or the program's final
      // value.
      def apply[A](e: Free[FileExpr, A]): IO[A] = e.resume match {
        case -\/(e) => e match {
          case ServeFile(fileName, f, g) =>
            for {
              o <- GFS.findOne(fileName)(gfs)
              // the stored files are closed whether or not serving them succeeds
              a <- f(o map storedFile) ensuring {
                // sequence turns the optional close into one IO, so nothing is closed when no file
                // was found.
                o map { GFS.close } sequence
              }
              b <- apply(g(a))
            } yield b
          case StoreFile(fileName, contentType, is, a) =>
            GFS.save(fileName, contentType, is)(gfs) flatMap { _ => apply(a) }
          case DeleteFile(fileName, a) =>
            GFS.remove(fileName)(gfs) flatMap { _ => apply(a) }
        }
        case \/-(a) => a.point[IO]
      }
    }
  }
}
