/*
 * Interprets search-history programs against MongoDB. apply first builds two indexed DAOs, then
 * returns a transformation that runs a Free program one instruction at a time. RecordSearch stores
 * the request and bumps a per-query counter. FindPopularSearches reads counters sorted by count,
 * highest first.
 */
package com.atlassian.marketplace.model.mongo.eval

import com.atlassian.marketplace.expr.{SearchHistoryExpr, RecordSearch, FindPopularSearches}
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo.{Collection, Dao, cursor, index, createDao, QueryDSL}
import com.atlassian.marketplace.model.mongo.QueryDSL._
import com.mongodb.casbah.MongoDB
import com.mongodb.casbah.commons.MongoDBObject, com.mongodb.casbah.commons.Implicits.wrapDBObj
import com.novus.salat.dao.SalatDAO
import scalaz._, Scalaz._, effect._

object SearchHistoryExprEval {
  import Dao._

  def apply(db: MongoDB): IO[NaturalTransformation[({type F[A] = Free[SearchHistoryExpr, A]})#F, IO]] =
    for {
      history ← searchHistoryDao(db)
      stats ← searchStatsDao(db)
    } yield new NaturalTransformation[({type F[A] = Free[SearchHistoryExpr, A]})#F, IO] {
      // resume yields either the next instruction (left) or the final value (right); each
      // instruction case recurses on its continuation.
      override def apply[A](e0: Free[SearchHistoryExpr, A]): IO[A] = e0.resume match {
        // Empty queries are skipped; otherwise the counter key is the lowercased query, so "Jira"
        // and "jira" share one count.
        case -\/(RecordSearch(sr, e)) ⇒
          (if (sr.query.isEmpty) ().point[IO]
          else insert(sr)(history) >> Collection.upsertQ("_id" :== sr.query.toLowerCase,
            MongoDBObject("$inc" → MongoDBObject("count" → 1)))(stats.collection)) flatMap { _ ⇒
            apply(e)
          }

        case -\/(FindPopularSearches(p, bounds, f)) ⇒
          (p.map { p1 ⇒ "_id" $startsWith p1 }.getOrElse(QueryDSL.Top) |>
            { q ⇒ Collection.findSomeQ(q)(stats.collection) }) flatMap { ss ⇒
            apply(f(cursor[SearchStat](toSearchStat _,
              bounds.some)(
              ss.sort(MongoDBObject("count" → -1)))))
          }

        case \/-(r) ⇒
          r.point[IO]
      }
    }

  private def searchHistoryDao(db: MongoDB): IO[SalatDAO[SearchRequest, Long]] =
    createDao[SearchRequest, Long]("searchHistory")(db) flatMap { dao ⇒
      index(dao.collection, "date" → -1) map { _ ⇒ dao }
    }

  private def searchStatsDao(db: MongoDB): IO[SalatDAO[SearchStat, String]] =
    createDao[SearchStat, String]("searchStats")(db) flatMap { dao ⇒
      index(dao.collection, "count" → -1) map { _ ⇒ dao }
    }

  /**
   * A document lacking either field yields None.
   */
  def toSearchStat(o: MongoDBObject): Option[SearchStat] =
    for {
      q ← o.getAs[String]("_id")
      c ← o.getAs[Int]("count")
    } yield SearchStat(q, c)
}
