/*
 * Runs programs built from the ApplicationExpr free monad as IO actions against the MongoDB
 * "applications" collection. apply first creates the DAO and its unique "key" index, then yields a
 * natural transformation that resumes the program one step at a time. Each instruction becomes a
 * Mongo read or write, its result goes to the instruction's continuation, and the rest of the
 * program is interpreted recursively until a plain value remains. Version changes reuse the
 * interpreter to reload the application, and summary queries read only a fixed set of fields.
 */
package com.atlassian.marketplace.model.mongo.eval

import com.atlassian.marketplace.model.mongo._

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo.QueryDSL._
import com.atlassian.marketplace.model.mongo.Dao._

import scalaz._
import scalaz.effect.IO
import scalaz.syntax.order._
import scalaz.syntax.applicative._

import com.atlassian.marketplace.expr._
import ApplicationExpr._

import com.mongodb.casbah.Imports._

import com.novus.salat._
import com.novus.salat.global._
import com.novus.salat.dao.SalatDAO

/**
 *  Interpreter to make the ApplicationExpr DSL actually use MongoDB. 
 */
object ApplicationExprEval {
  /**
   * The index is ensured before the DAO is yielded, so every interpreter built by apply works on a
   * collection that refuses two applications with the same key.
   */
  private def appDao(db: MongoDB): IO[SalatDAO[Application, Long]] = for {
    dao <- createDao[Application, Long]("applications")(db)
    x <- uniqueIndex(dao.collection, "key" -> 1)
  } yield dao

  type Expr[A] = Free[ApplicationExpr, A]

  def apply(db: MongoDB): IO[NaturalTransformation[Expr, IO]] = appDao(db).map { dao =>
    new (Expr ~> IO) {
      // resume gives -\/ with the next instruction and its continuation, or \/- with the program's
      // final value.
      override def apply[A](e: Expr[A]) = e.resume match {
        case -\/(CreateApplication(app1, n)) =>
          create(app1)(dao, db) flatMap { app2 => apply(n(app2)) }
        
        case -\/(UpdateApplication(oldApp, newApp, n)) =>
          update(oldApp, newApp)(dao) flatMap { _ => apply(n) }
        
        case -\/(DeleteApplication(app, n)) =>
          remove(app)(dao) flatMap { _ => apply(n) }
        
        case -\/(AddApplicationVersion(app, v, f)) =>
          // $push appends the serialised version to the "versions" array, while the $pull below
          // removes array entries equal to it.
          updateAndReload(app, $push("versions" -> grater[ApplicationVersion].asDBObject(v))) flatMap { app => apply(f(app)) }
        case -\/(DeleteApplicationVersion(app, v, f)) =>
          updateAndReload(app, $pull("versions" -> grater[ApplicationVersion].asDBObject(v))) flatMap { app => apply(f(app)) }
        
        // Left is looked up by the Long _id, Right by the "key" field.
        case -\/(FindOneApplication(appId, f)) => appId match {
          case Left(a) => find[Application, Long](a)(dao) flatMap { a => apply(f(a)) }
          case Right(k) => findOne(MongoDBObject("key" -> k))(dao) flatMap { a => apply(f(a)) }
        }
        
        case -\/(FindOneApplicationSummary(appId, f)) => appId match {
          case Left(a) => findSummary("_id" :== a) flatMap { a => apply(f(a)) }
          case Right(k) => findSummary("key" :== k) flatMap { a => apply(f(a)) }
        }
        
        case -\/(FindApplicationByName(name, f)) => findOne(MongoDBObject("name" -> name))(dao) flatMap { a => apply(f(a)) }
        
        case -\/(FindAllApplications(f)) => findAll(dao) flatMap { apps =>
          // Sorted ascending with the scalaz Order syntax imported above.
          apply(f(apps.sortWith(_ < _)))
        }
        
        // Status is stored with a Salat type hint, so matching compares the hint to the runtime
        // class name of s.
        case -\/(FindApplicationsWithStatus(s, f)) => findSomeQ("status._typeHint" :== s.getClass.getName)(dao) flatMap { apps =>
          apply(f(apps.toStream.sortWith(_ < _)))
        }
        
        case -\/(FindApplicationSummariesWithStatus(s, f)) => findSummaries("status._typeHint" :== s.getClass.getName) flatMap { apps =>
          apply(f(apps.toStream.sortWith(_ < _)))
        }
        
        // No sorting here: results keep the order in which Mongo returns them.
        case -\/(FindApplicationsWithIds(ids, f)) => findSome("_id" $in ids)(dao) flatMap { apps =>
          apply(f(apps.toStream))
        }
        
        case \/-(a) => a.point[IO]
      }
      
      // setNextObjVersion is merged into the same update, so the change and the version bump land
      // together. The reload then yields None if no document matches the _id.
      private def updateAndReload(app: Application, update: DBObject): IO[Option[Application]] = for {
        _ <- Collection.update(
            MongoDBObject("_id" -> app._id),
            setNextObjVersion(app) ++ update)(
            dao.collection)
        app1 <- apply(findApplicationById[ApplicationExpr](app._id).run)
      } yield app1
      
      // Projection for summary reads; fields not listed are not fetched.
      private val appSummarySelector = MongoDBObject(
          "_id" -> 1,
          "order" -> 1,
          "key" -> 1,
          "name" -> 1,
          "introduction" -> 1,
          "status" -> 1
        )

      private def readAppSummary(obj: DBObject) =
        grater[ApplicationSummary].asObject(obj)
      
      private def findSummary(q: Query): IO[Option[ApplicationSummary]] =
        Collection.findOne(query(q), appSummarySelector)(dao.collection).map(readAppSummary _).run
        
      private def findSummaries(q: Query): IO[Stream[ApplicationSummary]] =
        Collection.findSomeQ(q, appSummarySelector)(dao.collection).map(_.toStream.map(readAppSummary _))
    }
  }
}
