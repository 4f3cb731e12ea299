/*
 * Defines file storage commands as a functor, so they can be lifted into any Free monad whose
 * instruction set injects them through :<:. Each smart constructor suspends one command whose
 * continuation is Return, and flatMap chains these into a program that an interpreter runs later.
 * The laws check an interpreter: stored content is served back unchanged, and a deleted file is
 * served as absent.
 */
package com.atlassian.marketplace.expr

import java.io.{ByteArrayInputStream, InputStream}

import com.atlassian.marketplace.files.StoredFile
import com.atlassian.marketplace.io

import scalaz.{Functor, _}
import Free._
import scalaz.effect.IO
import scalaz.std.anyVal._
import scalaz.std.option._
import scalaz.std.stream._
import scalaz.std.string._
import scalaz.syntax.equal._
import scalaz.syntax.applicative._
import scalaz.syntax.std.option._

sealed trait FileExpr[+A]

/**
 * The handler f is kept apart from the continuation g, so an interpreter can run f's IO and pass
 * the value to g even though A is hidden.
 */
sealed case class ServeFile[A, B](fileName: String, f: Option[StoredFile] => IO[A], g: A => B) extends FileExpr[B]

sealed case class StoreFile[A](fileName: String, contentType: String, is: InputStream, a: A) extends FileExpr[A]

sealed case class DeleteFile[A](fileName: String, a: A) extends FileExpr[A]

object FileExpr {

  implicit val FileExprFunctor: Functor[FileExpr] = new Functor[FileExpr] {
    override def map[A, B](a: FileExpr[A])(f: A => B): FileExpr[B] = a match {
      case s @ ServeFile(_, _, _) =>
        // Map can only compose onto g, because the result type of f is hidden inside the case.
        ServeFile(s.fileName, s.f, f compose s.g)
      case s @ StoreFile(_, _, _, _) =>
        StoreFile(s.fileName, s.contentType, s.is, f(s.a))
      case d @ DeleteFile(_, _) =>
        DeleteFile(d.fileName, f(d.a))
    }
  }
  
  def serveFile[F[+_], A](fileName: String)(f: Option[StoredFile] => IO[A])
    (implicit FF: Functor[F], FG : FileExpr :<: F): Free[F, A] =
      // Because g is Return, the value of the interpreted IO becomes the program's result
      // directly.
      Suspend[F, A](FG.inj(ServeFile(fileName, f, (a: A) => Return[F, A](a))))

  def storeFile[F[+_]](fileName: String, contentType: String, is: InputStream)
    (implicit FF: Functor[F], FG : FileExpr :<: F): Free[F, Unit] =
      Suspend[F, Unit](FG.inj(StoreFile(fileName, contentType, is, Return[F, Unit](()))))

  def deleteFile[F[+_]](fileName: String)
    (implicit FF: Functor[F], FG : FileExpr :<: F): Free[F, Unit] =
      Suspend[F, Unit](FG.inj(DeleteFile(fileName, Return[F, Unit](()))))
      
  trait FileExprLaw {
    def fileStored(eval: Free[FileExpr, Boolean] => Boolean)
        (fn: String, ct: String, bs: Array[Byte]): Boolean =
      // Storing bytes 1,2,3 passes only if serving yields Some array with equal elements, compared
      // as streams because arrays compare by reference.
      eval {
        for {
          _ <- storeFile[FileExpr](fn, ct, new ByteArrayInputStream(bs))
          bs2 <- serveFile[FileExpr, Option[Array[Byte]]](fn)(sf => sf.cata(none = none.point[IO], some = sf =>
              io.readByteArray(sf.inputStream) map (b => some(b))))
        } yield some(bs.toStream) === bs2.map(_.toStream)
      }

    def fileDeleted(eval: Free[FileExpr, Boolean] => Boolean)
        (fn: String, ct: String, bs: Array[Byte]): Boolean =
      eval {
        for {
          _ <- storeFile[FileExpr](fn, ct, new ByteArrayInputStream(bs))
          _ <- deleteFile[FileExpr](fn)
          // Passes only if the interpreter reports no file after the delete.
          o <- serveFile[FileExpr, Option[String]](fn)(sf => sf.map(_.fileName).point[IO])
        } yield o === none[String]
      }
  }

  val fileLaw = new FileExprLaw {}
}
