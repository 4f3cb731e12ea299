/*
 * Pairs acquire and release actions on a context C as a type class, and withConnection runs an IO
 * between them. The derived trait maps a B to an A before delegating both calls.
 */
package com.atlassian.marketplace.model

import scalaz.effect._

/**
 * Abstraction for managing connections to the data source.
 */
trait ConnectionManager[C] {
  def acquire(c: C): IO[Unit]

  def release(c: C): IO[Unit]
}

object ConnectionManager {
  def apply[C: ConnectionManager]: ConnectionManager[C] = implicitly[ConnectionManager[C]]

  /**
   * With bracket_, release runs after a even when a fails, but only once acquire has succeeded; a
   * failing acquire runs neither a nor release.
   */
  def withConnection[C, A](a: IO[A])(c: C)(implicit C: ConnectionManager[C]): IO[A] =
    C.acquire(c).bracket_(C.release(c))(a)
}

/**
 * See `DeriveCategoryStore` for an explanation of this type.
 *
 * @see [[com.atlassian.marketplace.model.DeriveCategoryStore]]
 */
trait DeriveConnectionManager[B, A] extends ConnectionManager[B] {
  implicit def A: ConnectionManager[A]
  def derive: B ⇒ A

  def acquire(b: B) = A.acquire(derive(b))
  def release(b: B) = A.release(derive(b))
}

object DeriveConnectionManager {
  def apply[A, B](f: B ⇒ A)(implicit A0: ConnectionManager[A]): ConnectionManager[B] =
    new DeriveConnectionManager[B, A] {
      def A = A0
      def derive = f
    }
}
