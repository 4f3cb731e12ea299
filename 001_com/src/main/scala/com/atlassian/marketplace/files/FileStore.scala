/*
 * Abstract file storage whose operations are Kleisli arrows that need a context C to run; serve
 * may yield no value, through OptionT.
 */
package com.atlassian.marketplace.files

import java.io.InputStream

import scalaz._
import scalaz.effect.IO

trait FileStore[C] {

  def serve[A](fileName: String, f: StoredFile => IO[A]): Kleisli[({type λ[+α] = OptionT[IO, α]})#λ, C, A]

  def store(fileName: String, contentType: String, inputStream: InputStream): Kleisli[IO, C, Unit]

  def delete(fileName: String): Kleisli[IO, C, Unit]
}

object FileStore {
  /**
   * Summons the implicit FileStore[C] in scope.
   */
  def apply[C : FileStore]: FileStore[C] = implicitly
}
