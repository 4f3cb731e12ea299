package com.atlassian.marketplace.expr

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._

import scalaz.{Free, _}
import scalaz.Scalaz._

/**
 * Defines a set of model operations for retrieving and storing search history information.
 */
trait SearchHistoryExpr[+A]

object SearchHistoryExpr {
  implicit val SearchHistoryExprFunctor: Functor[SearchHistoryExpr] = new Functor[SearchHistoryExpr] {
    def map[A,B](a: SearchHistoryExpr[A])(f: A => B): SearchHistoryExpr[B] =
      a match {
        case RecordSearch(sr, v) => RecordSearch(sr, f(v))
        // map is composed after g, so the cursor is still only needed when the operation runs.
        case FindPopularSearches(p, b, g) => FindPopularSearches(p, b, f.compose(g))
      }
  }

  // Smart constructors for inserting these operations into a Free[_[_], _] expression
  def recordSearch[F[+_]](sr: SearchRequest)
    (implicit FF: Functor[F], FG: Injection[SearchHistoryExpr, F]): Free[F, Unit] =
    // The program continues with Return(()), so recording yields Unit.
    Free.Suspend(FG.inj(RecordSearch(sr, Free.Return(()))))

  def findPopularSearches[F[+_]](prefix: Option[String], bounds: QueryBounds)
    (implicit FF: Functor[F], FG: Injection[SearchHistoryExpr, F]): Free[F, Cursor[SearchStat]] =
    // Returning the cursor unchanged makes it the value of the Free program.
    Free.Suspend(FG.inj(FindPopularSearches(prefix, bounds, cursor => Free.Return(cursor))))
}
