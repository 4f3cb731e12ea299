/*
 * Interprets free-monad category programs as IO actions over MongoDB. The factory sets up a
 * categories collection with a unique name index and a featured-categories collection, and, when
 * given a timer, schedules a daily job that rebuilds the featured set from the categories. The
 * returned interpreter runs one instruction at a time, each continuing with the rest of the
 * program.
 */
package com.atlassian.marketplace.model.mongo.eval

import com.atlassian.marketplace.expr.CategoryOrder.Random
import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo.QueryDSL._
import com.atlassian.marketplace.model.mongo.eval.mapreduce.{FeaturedCategoriesJob, FeaturedCategoryWrapper, forkMR, scheduleJobDailyAt}
import com.atlassian.marketplace.model.mongo.{Dao, createDao, uniqueIndex}
import com.mongodb.casbah.MongoDB
import org.scala_tools.time.Imports._

import java.util.{Timer => JTimer}

import scalaz.{Free, -\/, \/-}
import scalaz.effect.IO
import scalaz.std.function._
import scalaz.syntax.compose._
import scalaz.syntax.monad._
import scalaz.syntax.std.option._

/**
 * Evaluates Category-related expressions against the MongoDB database.
 */
object CategoryExprEval {
  private[this] def categoryDao(db: MongoDB) =
    // The unique index makes MongoDB reject a second category with the same name.
    for { dao <- createDao[Category, Category.Id]("categories")(db) ; _ <- uniqueIndex(dao.collection, "name" -> 1) } yield dao

  private[this] def featuredDao(db: MongoDB) =
    createDao[FeaturedCategoryWrapper, Double]("featuredCategories")(db)

  def apply(db: MongoDB, timer: Option[JTimer]): IO[CategoryExprEval] =
    for {
      categories <- categoryDao(db)
      featured <- featuredDao(db)
      // with a timer, the featured categories are rebuilt every day at midnight
      _ <- timer.cata(t =>
        scheduleJobDailyAt(db, t, "FeaturedCategoriesJob", LocalTime.Midnight)(forkMR(FeaturedCategoriesJob(categories, featured))), ().point[IO])
    } yield new CategoryExprEval {
      // resume exposes either the next instruction or the finished value; each instruction's
      // continuation yields a new program that is interpreted recursively.
      def apply[A](e: Free[CategoryExpr, A]): IO[A] = e.resume match {
        case -\/(expr) => expr match {
          case CreateCategory(f, g) =>
            Dao.create(f)(categories, db) >>= (g ⋙ (apply(_)))
          case FindAllCategories(o, f) =>
            def cs: IO[TraversableOnce[Category]] =
              // Random order is served from the precomputed featured collection, unwrapping each
              // stored category; any other order reads all categories.
              if (Random == o)
                for { cursor <- Dao.findSomeQ(Top)(featured) } yield cursor map (_.value)
              else
                Dao.findAll(categories)
            (cs map (_.toStream)) >>= (f ⋙ (apply(_)))
        }
        case \/-(a) => a.point[IO]
      }
    }
}
