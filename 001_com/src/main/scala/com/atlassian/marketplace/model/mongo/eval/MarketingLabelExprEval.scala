/*
 * Interprets marketing-label expressions, written as a Free program, into IO actions against a
 * MongoDB collection. apply first builds the DAO for the "marketingLabels" collection with a
 * unique index on name. It then returns a natural transformation that runs one instruction at a
 * time: each database result goes to the instruction's continuation, and interpretation recurses
 * until the program yields a plain value.
 */
package com.atlassian.marketplace.model.mongo.eval

import scalaz.{~>, Free, -\/, \/-}
import scalaz.effect.IO
import scalaz.std.function._
import scalaz.syntax.compose._
import scalaz.syntax.monad._
import scalaz.syntax.std.option._
import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo._
import com.atlassian.marketplace.model.mongo.QueryDSL._
import com.mongodb.casbah.Imports._
import com.novus.salat._
import com.novus.salat.global._
import com.novus.salat.dao.SalatDAO

object MarketingLabelExprEval {
  
  /**
   * Each call to apply builds the DAO again, so the unique-index step runs each time; the index
   * stops two labels with the same name from being stored.
   */
  private def marketingLabelsDao(implicit db: MongoDB): IO[SalatDAO[MarketingLabel, Long]] =
    for (
      dao <- createDao[MarketingLabel, Long]("marketingLabels")(db);
      _ <- uniqueIndex(dao.collection, "name" -> 1)
    ) yield dao
    
  /**
   * Given a database, returns an function that can evaluate any MarketingLabelExpr by using the database.
   */
  def apply(implicit db: MongoDB): IO[({type F[X] = Free[MarketingLabelExpr, X]})#F ~> IO] =
    for {
      marketingLabels <- marketingLabelsDao
    } yield new (({type F[X] = Free[MarketingLabelExpr, X]})#F ~> IO) {
      def apply[A](e: Free[MarketingLabelExpr, A]): IO[A] =
        // resume gives either the next instruction (left) or the finished value (right); each step
        // recurses through apply, so the whole program becomes one IO chain.
        e.resume match {
          case -\/(expr) => expr match {
              
            case CreateMarketingLabel(label, continuation) =>
              Dao.create(label)(marketingLabels, db) >>= (continuation ⋙ (apply[A] _))
              
            case UpdateMarketingLabel(label, modifier, continuation) =>
              // modifier is applied to the label as passed in, not to a freshly loaded copy.
              Dao.update(label, modifier(label))(marketingLabels)(MarketingLabel.MarketingLabelVersioned) >>=
                (continuation ⋙ (apply[A] _))
              
            case UpdateMarketingLabelImage(label, image, continuation) =>
              def updateAndReload(label: MarketingLabel, update: DBObject): IO[Option[MarketingLabel]] =
                for {
                  _ <- Collection.update(
                          MongoDBObject("_id" -> label._id),
                          setNextObjVersion(label)(MarketingLabel.MarketingLabelVersioned) ++ update)(
                          marketingLabels.collection)
                  // The reload reuses this same interpreter by running a find-by-id expression.
                  v <- apply(MarketingLabelExpr.findMarketingLabelById[MarketingLabelExpr](label._id).run)
                } yield v
              // The update gives the label a new _version, so it is reloaded from the database afterwards.
              updateAndReload(label,
                image.cata(i => $set("image" -> grater[Image].asDBObject(i)), $unset("image"))) >>=
                (continuation ⋙ (apply[A] _))
              
            case DeleteMarketingLabel(key, next) =>
              // Deletion matches on name, not _id, and its result is discarded before next runs.
              Collection.removeQ(builder("name") :== key)(marketingLabels.collection) >> apply(next)
              
            // Left carries an _id; the Right case below looks the label up by name.
            case FindOneMarketingLabel(Left(id), continuation) =>
              Dao.find(id)(marketingLabels) >>= (continuation ⋙ (apply[A] _))

            case FindOneMarketingLabel(Right(key), continuation) =>
              Dao.findOne(MongoDBObject("name" -> key))(marketingLabels) >>= (continuation ⋙ (apply[A] _))
              
            case FindAllMarketingLabels(continuation) =>
              Dao.findAll(marketingLabels) >>= (continuation ⋙ (apply[A] _))
          }
          case \/-(a) => a.point[IO]
        }
    }
}
