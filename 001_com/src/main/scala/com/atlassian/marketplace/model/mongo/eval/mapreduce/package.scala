/*
 * Supplies helpers for map/reduce jobs: listing the distinct application ids found in plugin
 * compatibilities, running jobs one after another on a background thread, and scheduling recurring
 * work. Each scheduler first builds a ScheduledJobExprEval for the database. It then registers a
 * timer task that, on every tick, reads the current time and node id, asks to reserve the named
 * job for one period, and runs the body only when the reservation returns a value.
 */
package com.atlassian.marketplace.model.mongo.eval

import org.scala_tools.time.Imports._
import org.slf4j.LoggerFactory
import scalaz._, Scalaz._
import scalaz.effect.IO
import scalaz.concurrent.{Actor, Strategy}
import java.util.concurrent.Executors
import java.util.Timer
import com.atlassian.marketplace.expr.ScheduledJobExpr
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo.Collection
import com.novus.salat.dao.SalatDAO
import com.mongodb.casbah.MongoDB
import com.atlassian.marketplace.io

/**
 * Miscellaneous extension methods needed only by the map/reduce jobs.
 */
package object mapreduce {
  private[this] val logger = LoggerFactory.getLogger(getClass)

  def appIds(plugins: SalatDAO[Plugin, Plugin.Id]): StreamT[IO, Application.Id] =
    // Distinct stored values are cast to Long, so a value of any other type throws when the stream
    // is read.
    StreamT.fromStream(
      Collection.distinct("versions.compatibilities.application")(plugins.collection).map(_.toStream)
    ) map { a => Application.Id(a.asInstanceOf[Long]) }

  private[this] lazy val SingleThreadedStrategy: Strategy =
    Strategy.Executor(Executors.newSingleThreadExecutor())
  /**
   * The single-thread executor makes the actor run queued jobs one at a time, in the order they
   * were sent.
   */
  private[this] lazy val mr: Actor[IO[Unit]] = Actor[IO[Unit]](_.unsafePerformIO)(SingleThreadedStrategy)

  def forkMR(job: => IO[Unit]): IO[Unit] = IO {
    // Errors are logged, not rethrown, so a failed job does not stop later ones; the returned IO
    // only enqueues the job.
    mr ! job.except(e => IO { logger.error("Failure while executing map/reduce job", e) })
  }

  /**
   * Runs `r` only if this node manages to reserve the job for the given period; otherwise does nothing.
   */
  private[this] def syncJob(eval: ScheduledJobExprEval, jobName: String, period: Duration, r: => IO[Unit]): IO[Unit] =
    for {
      now <- io.currentTime
      thisNode <- io.nodeId
      job <- eval(ScheduledJobExpr.reserveScheduledJob[ScheduledJobExpr](ScheduledJob.Id(jobName), thisNode, now, period).run)
      // If the reservation returns no value, this tick does nothing.
      _ <- job.cata(_ => r, ().point[IO])
    } yield ()

  def scheduleJob(db: MongoDB, timer: Timer, jobName: String,
      first: Duration, period: Duration)(r: => IO[Unit]): IO[Unit] =
    for {
      eval <- ScheduledJobExprEval(db)
      task <- io.schedule(timer)(first, period) { syncJob(eval, jobName, period, r) }
    } yield ()

  def scheduleJobDailyAt(db: MongoDB, timer: Timer, jobName: String,
      first: LocalTime)(r: => IO[Unit]): IO[Unit] =
    for {
      eval <- ScheduledJobExprEval(db)
      // Daily runs reserve the job for 24 hours, matching their interval.
      task <- io.scheduleDailyAt(timer)(first) { syncJob(eval, jobName, 24.hours, r) }
    } yield ()
}
