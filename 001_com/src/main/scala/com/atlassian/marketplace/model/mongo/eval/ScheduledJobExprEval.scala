/*
 * Interprets scheduled-job programs, built as a free monad, into IO actions against the
 * "scheduledJobs" Mongo collection. The DAO is created once inside IO, and then a natural
 * transformation is returned. It steps each program with resume, runs the instruction found, and
 * recurses on its continuation until a pure value remains.
 */
package com.atlassian.marketplace.model.mongo.eval

import com.atlassian.marketplace.expr.{FindOneScheduledJob, ReserveScheduledJob, ScheduledJobExpr}
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo._
import com.atlassian.marketplace.model.mongo.QueryDSL._
import com.mongodb.casbah.Imports._
import org.scala_tools.time.Imports._
import org.joda.time.DateTime
import org.joda.time.Duration
import scalaz.{Node => _, _}
import Scalaz._
import scalaz.effect.IO

object ScheduledJobExprEval {
  private def jobDao(db: MongoDB) = createDao[ScheduledJob, String]("scheduledJobs")(db)

  def apply(db: MongoDB): IO[({type λ[α] = Free[ScheduledJobExpr, α]})#λ ~> IO] = for { dao <- jobDao(db) } yield
    new (({type λ[α] = Free[ScheduledJobExpr, α]})#λ ~> IO) {
      def apply[A](expr: Free[ScheduledJobExpr, A]): IO[A] =
        expr.resume match {
          case -\/(x) => x match {
            case FindOneScheduledJob(id, f) =>
              // The lookup result may be empty; either way it goes to the continuation, which is
              // interpreted in turn.
              Dao.find(id)(dao) flatMap (j => apply(f(j)))

            case ReserveScheduledJob(id, node, time, period, f) =>
              // Makes sure the job exists, then claims it for this node if it was never started
              // or was last started before the reservation period began.
              def reserve(id: String, node: String, time: DateTime, period: Duration): OptionT[IO, ScheduledJob] = {
                for {
                  // With acknowledged writes, the job already existing shows as a duplicate key.
                  _ <- Dao.insert(ScheduledJob(_id = id))(dao).except {
                    case e: MongoException if e.getCode == 11000 => ().point[IO]
                    case e => IO.throwIO(e)
                  }.liftM[OptionT]
                  // For example, a time of 12:00 with a one-hour period gives 11:00, so a job last
                  // started at or before 11:00 can be claimed.
                  minDate = (time - period).toDate
                  o <- Collection.findAndModifyQ(
                    ("_id" :== id) and QueryDSL.$any("lastStarted" $valExists false, "lastStarted" :<= minDate),
                    $set("lastStarted" -> time.toDate, "lastNode" -> node))(dao.collection)
                  j <- dao._grater.asObject(o).point[({type λ[α] = OptionT[IO, α]})#λ]
                  // The result is None unless the returned document names this node as lastNode.
                  if j.lastNode === some(node)
                } yield j
              }
              // The continuation receives an Option, which is None when the claim was not
              // obtained.
              reserve(id, node, time, period).run >>= (f ⋙ (apply(_: Free[ScheduledJobExpr, A])))
          }

          case \/-(a) =>
            a.point[IO]
        }
    }
}
