/*
 * Builds a Mongo-backed interpreter for data-collection expressions. apply creates the
 * updateEvents DAO and its two compound indexes. Given a timer, it also passes scheduleJob one
 * minute and 24 hours for a job that counts plugins per install and then builds the Bayes network
 * from that output. The interpreter steps the free program one instruction at a time: recording
 * inserts an event into the collection named after its class, and each FindAll reads a whole
 * collection into a stream before continuing.
 */
package com.atlassian.marketplace.model.mongo.eval

import java.util.Timer

import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model.stats._
import com.atlassian.marketplace.model.mongo._
import com.atlassian.marketplace.model.mongo.eval.mapreduce._
import com.mongodb.casbah.Imports._
import com.novus.salat.{grater, Grater}
import com.novus.salat.global._
import org.scala_tools.time.Imports._
import scalaz.{Free, -\/, \/-}
import scalaz.Scalaz._
import scalaz.effect.IO

/**
 * Stores each kind of audit event in a collection of its own, named after its class (UpdateEvent in
 * updateEvents). Given a timer, it schedules the plugins-per-install count and the recommendations
 * built from it.
 */
object DataCollectionExprEval {
  val Installs = "pluginsPerInstall"

  def apply(db: MongoDB, timer: Option[Timer]): IO[DataCollectionExprEval] = for {
    updates <- createDao[UpdateEvent, Object]("updateEvents")(db)
    // Server id ascending, then time descending. The second index leads with the IP address.
    _ <- compoundIndex(updates.collection, "clientContext.serverId" -> 1, "time" -> -1)
    _ <- compoundIndex(updates.collection, "ipAddr" -> 1, "clientContext.serverId" -> 1, "time" -> -1)
    // >> runs the recommendation job only after the counts job, on the same pluginsPerInstall
    // collection. Without a timer nothing is scheduled.
    _ <- timer.cata(t => scheduleJob(db, t, "PluginsPerInstallJob", 1.minute, 24.hours)(forkMR(
      PluginsPerInstallJob(updates, db(Installs)) >> RecommendationBayesNetJob(db(Installs), db("bayesnet")))), ().point[IO])
  } yield new DataCollectionExprEval {
    // Lower-cases the first letter of the simple class name and appends s, so PluginWatchEvent
    // maps to pluginWatchEvents.
    def events(c: Class[_]) = db(c.getSimpleName.head.toLower + c.getSimpleName.tail + "s")
    def all[E <: AnyRef](implicit m: Manifest[E]): IO[Stream[E]] =
      // Reads every document of the collection and decodes each with the grater for E. Nothing is
      // filtered or bounded.
      IO(events(m.runtimeClass).find().toStream.map(grater[E].asObject(_)))

    // resume exposes one instruction. Each case performs it and recurses on the continuation until
    // \/- yields the final value.
    def apply[A](e: Free[DataCollectionExpr, A]): IO[A] = e.resume match {
      case -\/(RecordAuditEvent(ev, a)) =>
        // The grater is found by the event's runtime class name, so the document is serialised as
        // the concrete event class. The cast is needed because the class is known only at runtime.
        IO(events(ev.getClass).insert(ctx.lookup(ev.getClass.getName).asInstanceOf[Grater[AnyRef]].asDBObject(ev))) >> apply(a)
      // The count of documents in pluginsPerInstall, one per install.
      case -\/(InstallCount(f)) => IO(db(Installs).count()) >>= (n => apply(f(n)))
      case -\/(FindAllUpdates(f)) => all[UpdateEvent] >>= (es => apply(f(es)))
      case -\/(FindAllCompatibilityChecks(f)) => all[CompatibilityCheckEvent] >>= (es => apply(f(es)))
      case -\/(FindAllPluginDisabled(f)) => all[PluginDisabledEvent] >>= (es => apply(f(es)))
      case -\/(FindAllPluginEnabled(f)) => all[PluginEnabledEvent] >>= (es => apply(f(es)))
      case -\/(FindAllPluginInstalled(f)) => all[PluginInstalledEvent] >>= (es => apply(f(es)))
      case -\/(FindAllPluginUninstalled(f)) => all[PluginUninstalledEvent] >>= (es => apply(f(es)))
      case -\/(FindAllPluginEnablementFailures(f)) => all[PluginEnablementFailureEvent] >>= (es => apply(f(es)))
      case -\/(FindAllPluginRequests(f)) => all[PluginRequestedEvent] >>= (es => apply(f(es)))
      case -\/(FindAllPluginRequestsCompleted(f)) => all[PluginRequestCompletedEvent] >>= (es => apply(f(es)))
      case -\/(FindAllPluginRequestsEnablement(f)) => all[PluginRequestsEnablementEvent] >>= (es => apply(f(es)))
      case -\/(FindAllUpmPageSources(f)) => all[UpmPageSourceEvent] >>= (es => apply(f(es)))
      case -\/(FindAllPostInstalls(f)) => all[PostInstallEvent] >>= (es => apply(f(es)))
      case -\/(FindAllPostUpdates(f)) => all[PostUpdateEvent] >>= (es => apply(f(es)))
      case -\/(FindAllPluginReview(f)) => all[PluginReviewEvent] >>= (es => apply(f(es)))
      case -\/(FindAllPluginWatch(f)) => all[PluginWatchEvent] >>= (es => apply(f(es)))
      case -\/(FindAllPluginUnwatch(f)) => all[PluginUnwatchEvent] >>= (es => apply(f(es)))
      case -\/(FindAllMarketplaceButtons(f)) => all[MarketplaceButtonEvent] >>= (es => apply(f(es)))
      case \/-(a) => a.point[IO]
    }
  }
}
