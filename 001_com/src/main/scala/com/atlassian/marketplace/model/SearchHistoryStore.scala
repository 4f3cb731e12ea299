/*
 * Declares search history operations as Kleisli arrows over a context C, which callers supply when
 * running them in IO.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.expr.QueryBounds
import scalaz.Scalaz._
import scalaz._
import scalaz.effect.IO

/**
 * Type class for all operations related to search usage recording/reporting.
 */
trait SearchHistoryStore[C] {
  def record(sr: SearchRequest): Kleisli[IO, C, Unit]
  /**
   * prefix defaults to None and bounds to QueryBounds.default.
   */
  def findPopular(prefix: Option[String] = None,
      bounds: QueryBounds = QueryBounds.default): Kleisli[IO, C, Cursor[SearchStat]]
}

object SearchHistoryStore {
  def apply[C: SearchHistoryStore]: SearchHistoryStore[C] = implicitly[SearchHistoryStore[C]]
}
