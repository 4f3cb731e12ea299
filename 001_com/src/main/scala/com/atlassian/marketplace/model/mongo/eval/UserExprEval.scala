/*
 * Runs programs written as free monads over UserExpr against a MongoDB "users" collection,
 * producing IO. apply builds the DAO and its four indexes once, then returns an interpreter that
 * resumes the program step by step. Each step runs the matching DAO call and passes the result to
 * the step's continuation. getDBQuery and getSort turn a UserQuery into the filter and sort order
 * used by FindAllUsers.
 */
package com.atlassian.marketplace.model.mongo.eval

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model.{User => ModelUser}
import com.atlassian.marketplace.model.mongo._
import com.mongodb.casbah.Imports._
import com.novus.salat.dao.SalatDAO

import scalaz._
import scalaz.effect.IO

object UserExprEval {
  import QueryDSL._
  import Dao._
  import Scalaz._

  // Creates the users DAO and ensures the indexes used for lookups and sorting.
  private def userDao(db: MongoDB): IO[SalatDAO[ModelUser, Long]] =
    for {
      dao <- createDao[ModelUser, Long]("users")(db)
      _ <- index(dao.collection, "firstName" -> 1)
      _ <- index(dao.collection, "lastName" -> 1)
      _ <- index(dao.collection, "username" -> 1)
      _ <- index(dao.collection, "email" -> 1)
    } yield dao

  /** Constructs an interpreter for the UserExpr DSL.
    *
    * @param db the database handle
    * @return an interpreter which takes a program in the UserExpr DSL,
    *         performs the specified MongoDB operations, and returns IO
    */
  def apply(db: MongoDB): IO[({type F[a] = Free[UserExpr, a]})#F ~> IO] = userDao(db) map { dao =>
    new (({type F[a] = Free[UserExpr, a]})#F ~> IO) {
      // A finished program is lifted into IO with point; otherwise one instruction runs and its
      // continuation is interpreted again, so there is one recursive call per step.
      def apply[A](e: Free[UserExpr, A]): IO[A] = e.resume match {
        case \/-(a) => a.point[IO]
        case -\/(expr) => expr match {
          case CreateUser(user, g) =>
            create(user)(dao, db) flatMap (u => apply(g(u)))
          case UpdateUser(user, updater, g) =>
            // updater is applied to the incoming user before the versioned update, and the
            // update's result n is passed to g.
            update(user, updater(user))(dao)(ModelUser.UserVersioned) flatMap (n => apply(g(n)))
          case FindOneUser(idOrName, f) =>
            idOrName match {
              case Left(id) => find(id)(dao) flatMap (u => apply(f(u)))
              case Right(name) => findOneQ(("username" :== name))(dao) flatMap (u => apply(f(u)))
            }
          case FindAllUsers(query, bounds, f) =>
            findSomeQ(getDBQuery(query))(dao) flatMap { us =>
              // The sort is applied before salatCursor applies the bounds, so the bounds select
              // from already sorted results.
              apply(f(salatCursor[ModelUser](some(bounds))(us.sort(getSort(query)))))
            }
          case FindUsersWithIds(xs, f) =>
            // An empty id list returns an empty Stream without a query, because NonEmptyList.nel
            // needs a head.
            if (xs.isEmpty)
              apply(f(Stream()))
            else
              findSomeQ(new IsIn("_id", NonEmptyList.nel(xs.head, xs.tail.toList)))(dao) flatMap (us => apply(f(us.toStream)))
        }
      }
    }
  }

  def getDBQuery(query: UserQuery): Query =
    // With no search term the filter is Top; otherwise a user matches if any of the four fields
    // matches the term.
    query.search.cata[Query]({ q =>
      $any(builder("email").$find(q),
           builder("firstName").$find(q),
           builder("lastName").$find(q),
           builder("displayName").$find(q))
    }, Top)

  def getSort(query: UserQuery): MongoDBObject =
    query.sort match {
      // DefaultUserSort behaves exactly like FirstNameSort, sorting ascending by firstName.
      case DefaultUserSort | FirstNameSort => MongoDBObject("firstName" -> 1)
      case LastNameSort => MongoDBObject("lastName" -> 1)
      case EmailSort => MongoDBObject("email" -> 1)
      case ByUserId => MongoDBObject("_id" -> 1)
      case NaturalUserSort => MongoDBObject("$natural" -> 1)
    }
}
