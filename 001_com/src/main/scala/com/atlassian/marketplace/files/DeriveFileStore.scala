package com.atlassian.marketplace.files

import java.io.InputStream

import scalaz._
import scalaz.effect.IO

// A file store for contexts of type B, obtained by mapping each B to a context of an existing store for A.
trait DeriveFileStore[B, A] extends FileStore[B] {
  def A: FileStore[A]
  def derive: B => A

  def serve[T](fileName: String, f: StoredFile => IO[T]): Kleisli[({type λ[+α] = OptionT[IO, α]})#λ, B, T] =
    Kleisli[({type λ[+α] = OptionT[IO, α]})#λ, B, T] { (b: B) =>
      // derive runs on every call, so the A context is computed afresh each time.
      A.serve(fileName, f).run(derive(b))
    }

  def store(fileName: String, contentType: String, inputStream: InputStream): Kleisli[IO, B, Unit] =
    Kleisli { (b: B) =>
      A.store(fileName, contentType, inputStream).run(derive(b))
    }

  def delete(fileName: String): Kleisli[IO, B, Unit] =
    Kleisli { (b: B) =>
      A.delete(fileName).run(derive(b))
    }
}

object DeriveFileStore {
  /**
   * Type parameters go A then B, the reverse of the trait's [B, A].
   */
  def apply[A, B](f: B => A, A0: FileStore[A]): FileStore[B] = new DeriveFileStore[B, A] {
    // A0 avoids shadowing the member A that it fills.
    val A = A0
    val derive = f
  }
}
