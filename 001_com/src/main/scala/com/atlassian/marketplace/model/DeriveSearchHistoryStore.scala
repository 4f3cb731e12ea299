/*
 * Adapts a SearchHistoryStore for context A into one for context B. Each operation converts the
 * incoming B with derive, then runs A's Kleisli on the result.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.expr.QueryBounds
import scalaz.Scalaz._
import scalaz._
import scalaz.effect.IO

trait DeriveSearchHistoryStore[B, A] extends SearchHistoryStore[B] {
  implicit def A: SearchHistoryStore[A]
  def derive: B => A

  def record(sr: SearchRequest): Kleisli[IO, B, Unit] =
    Kleisli[IO, B, Unit] { db => A.record(sr).run(derive(db)) }
  def findPopular(prefix: Option[String], bounds: QueryBounds): Kleisli[IO, B, Cursor[SearchStat]] =
    Kleisli[IO, B, Cursor[SearchStat]] { db => A.findPopular(prefix, bounds).run(derive(db)) }
}

object DeriveSearchHistoryStore {

  /**
   * Builds the adapter from a conversion function and the implicit store for A.
   */
  def apply[A, B](f: B => A)(implicit A0: SearchHistoryStore[A]): SearchHistoryStore[B] =
    new DeriveSearchHistoryStore[B, A] { val A = A0; val derive = f }
}
