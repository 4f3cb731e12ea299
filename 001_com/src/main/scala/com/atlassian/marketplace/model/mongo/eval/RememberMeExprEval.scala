/*
 * Interprets Free programs of RememberMeExpr as IO actions over the "remembermetokens" Mongo
 * collection. Construction optionally schedules a daily purge of week-old tokens on the given
 * timer, then returns an evaluator. The evaluator steps the Free program one instruction at a
 * time, runs the matching Mongo operation and feeds its result back into the continuation.
 */
package com.atlassian.marketplace.model.mongo.eval

import java.util.Timer

import com.atlassian.marketplace.io._
import org.scala_tools.time.Imports._
import scalaz.effect.IO
import scalaz.effect.IO._
import com.atlassian.marketplace.model.mongo.Collection._
import com.atlassian.marketplace.auth.RememberMe
import com.mongodb.casbah.Imports._
import org.joda.time.LocalTime
import scalaz.{Free, -\/, \/-}
import scalaz.std.function._
import scalaz.syntax.monad._
import scalaz.syntax.compose._
import scalaz.syntax.std.option._
import com.atlassian.marketplace.expr._
import java.util.Date

object RememberMeExprEval {
  private[this] def tokenCollection(db: MongoDB) = IO(db("remembermetokens"))

  private[this] def oneWeekAgo =
    currentTime map { t => (t - 1.week).toDateTimeISO.toDate}

  // removes tokens created more than a week ago
  private[this] def cleanup(db: MongoDB) =
    for {
      c <- tokenCollection(db)
      d <- oneWeekAgo
      u <- remove(MongoDBObject("createdOn" -> MongoDBObject("$lt" -> d)))(c)
    } yield u

  /**
   * With no timer, no cleanup is scheduled; otherwise cleanup runs daily at 22:00 through forkIO.
   */
  def apply(db: MongoDB, timer: Option[Timer]): IO[RememberMeExprEval] =
    for {
      col <- tokenCollection(db)
      sched <- timer.cata(none = ().point[IO], some = t =>
        scheduleDailyAt(t)(new LocalTime("22:00"))(forkIO(cleanup(db))))
    } yield new RememberMeExprEval {
      def apply[A](e: Free[RememberMeExpr, A]): IO[A] = {
        def t(u: String) = for {
          t <- RememberMe.generateToken
          _ <- save(MongoDBObject("token" -> t, "username" -> u, "createdOn" -> new Date))(col)
        } yield t

        // The createdOn bound makes tokens older than a week fail validation even before the
        // nightly cleanup removes them.
        def q(u: String, t: String) = oneWeekAgo map { d => MongoDBObject(
          "token" -> t,
          "username" -> u,
          "createdOn" -> MongoDBObject("$gte" -> d))
        }

        // Each suspended step is run and then recursed on until resume yields a finished value.
        e.resume match {
          case -\/(x) => x match {
            case CreateRememberMeToken(u, f) =>
              t(u) >>= (f ⋙ (apply(_)))
            case ValidateRememberMeToken(u, t, f) =>
              // A token is valid exactly when findOne returns a document.
              q(u, t) >>= { findOne(_)(col).isDefined } >>= (f ⋙ (apply(_)))
            case DeleteRememberMeToken(u, t, a) =>
              remove(MongoDBObject("token" -> t, "username" -> u))(col) >> apply(a)
            case DeleteRememberMeTokensFor(u, a) =>
              remove(MongoDBObject("username" -> u))(col) >> apply(a)
          }
          case \/-(a) => a.point[IO]
        }
      }
    }
}
