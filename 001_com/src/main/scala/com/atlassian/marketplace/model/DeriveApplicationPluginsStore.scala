/*
 * Adapts an ApplicationPluginsStore over context A into one over context B. Each method builds a
 * Kleisli that takes b, converts it with derive and runs the same-named query on A, returning that
 * result unchanged. The companion's apply fills the two abstract members from a conversion
 * function and an existing store.
 */
package com.atlassian.marketplace.model

import scalaz.{Kleisli, StreamT}
import scalaz.OptionT._
import scalaz.effect.IO
import scalaz.std.option.optionSyntax._
import scalaz.std.stream.streamSyntax._
import scalaz.syntax.monad._

import Kleisli._

trait DeriveApplicationPluginsStore[B, A] extends ApplicationPluginsStore[B] {

  val A: ApplicationPluginsStore[A]
  /**
   * Applied to the incoming B on every run; its result is the only context A's store sees.
   */
  implicit val derive: B => A

  def numberOfPluginsForApplication(app: Long): Kleisli[IO, B, Int] =
    Kleisli[IO, B, Int]((b: B) => A.numberOfPluginsForApplication(app).run(derive(b)))
  def findCategoriesForApplication(a: Long): Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, String] =
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, String]((b: B) => A.findCategoriesForApplication(a).run(derive(b)))
  def findSupportedPlugins(a: Long, bn: Long): Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, Plugin] =
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, Plugin]((b: B) => A.findSupportedPlugins(a, bn).run(derive(b)))
  /**
   * Every filter is passed through as given, so the stream is exactly what A yields for derive(b).
   */
  def findPluginsForApplication(a: Long, ls: Set[String], mls: Set[String], bn: Option[Long] = None, u: Boolean = false): Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, Plugin] =
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, Plugin]((b: B) => A.findPluginsForApplication(a, ls, mls, bn, u).run(derive(b)))
  def findCompatiblePlugins(a: Long, bn: Long, p: Option[String]): Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, Plugin] =
    Kleisli[({type f[+a] = StreamT[IO, a]})#f, B, Plugin]((b: B) => A.findCompatiblePlugins(a, bn, p).run(derive(b)))
}

object DeriveApplicationPluginsStore {
  /**
   * Makes an ApplicationPluginsStore by wrapping an ApplicationPluginsStore with the same interface but a different context type.
   */
  def apply[A, B](f: B => A)(A0: ApplicationPluginsStore[A]): ApplicationPluginsStore[B] =
    // A0 is named apart from the member A, because val A = A would refer to the member itself
    // rather than to the argument.
    new DeriveApplicationPluginsStore[B, A] { val A = A0; implicit val derive = f }
}
