/*
 * Prints update and compatibility-check events from MongoDB as pipe-delimited lines on standard
 * output, one line per plugin listed in each event. Every application is first loaded into a map
 * keyed by its key, and each event's build numbers are turned into version strings through that
 * map. The shared date formatter gets its time zone inside outputEvents before any line is
 * printed, and log depends on that having happened. Documents that read as null produce no output.
 */
package com.atlassian.marketplace.model.mongo.script

import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.model.Application
import com.atlassian.marketplace.model.mongo.MongoContext
import com.atlassian.marketplace.model.stats._
import com.mongodb.casbah.MongoDB
import com.mongodb.DBObject
import scalaz.Scalaz._
import scalaz.effect.IO
import java.text.SimpleDateFormat
import java.util.{Date, TimeZone}

/**
 * Prints update and compatibility-check events from MongoDB as pipe-delimited lines.
 */
object ExportEvents {
  def main(args: Array[String]): Unit =
    // Nothing in the script runs until unsafePerformIO forces the IO.
    runScript(run, "export events")(args).unsafePerformIO()

  def run(c: ApplicationContext, mongo: MongoContext): IO[Unit] =
    // Discards the result to produce IO[Unit].
    outputEvents(mongo.db).map(_ => Unit)

  def outputEvents(db: MongoDB) = IO {
    import com.novus.salat._
    import com.novus.salat.global._
    import com.mongodb.casbah.query.Imports._

    def readApplication(o: DBObject): Option[Application] =
      Option(grater[Application].asObject(o))

    def readUpdateEvent(o: DBObject): Option[UpdateEvent] =
      Option(grater[UpdateEvent].asObject(o))

    def readCompatibilityCheckEvent(o: DBObject): Option[CompatibilityCheckEvent] =
      Option(grater[CompatibilityCheckEvent].asObject(o))

    val applications = db("applications")
    val updateEvents = db("updateEvents")
    val compatEvents = db("compatibilityCheckEvents")

    // Must run before either loop, since log formats every timestamp with this shared formatter.
    df.setTimeZone(TimeZone.getTimeZone("America/Chicago"))
    
    // Yields None if any step is missing, such as a key absent from the map or a build number with
    // no matching version.
    def appVersion(appKey: Option[String], buildNumber: Option[Application.BuildNumber], apps: Map[String, Application]): Option[String] =
      for {
        a <- appKey
        bn <- buildNumber
        app <- apps.get(a)
        ver <- app.version(bn)
      } yield ver.version
    
    val appMap: Map[String, Application] =
      // If two applications share a key, toMap keeps the later one.
      applications.toStream.flatMap(o => readApplication(o).toStream).map(a => (a.key, a)).toMap

    updateEvents.find foreach { dbo =>
      for {
        ue <- readUpdateEvent(dbo)
      } yield {
        val appVer = appVersion(ue.appKey, ue.appBuildNumber, appMap)

        for (p <- ue.plugins) {
          log("update", ue.time, ue.ipAddr, ue.clientContext, ue.appKey, appVer, p)
        }
      }
    }

    compatEvents.find foreach { dbo =>
      for {
        cce <- readCompatibilityCheckEvent(dbo)
      } yield {
        val appVer = appVersion(cce.appKey, cce.appBuildNumber, appMap)
        // upgradeToVersion is looked up as a build number, and an unresolved target prints as an
        // empty string.
        val targetVer = appVersion(cce.appKey, cce.upgradeToVersion.some, appMap).getOrElse("")

        for (result <- cce.plugins) {
          val additionalFields = "|upgradeToVersion=%s|compatibility=%s".format(targetVer, result.compatibility.shows)
          log("compatibilitycheck", cce.time, cce.ipAddr, cce.clientContext, cce.appKey, appVer, result.plugin, additionalFields)
        }
      }
    }
  }

  val df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");

  def log(evtType: String, time: Date, ipAddr: String, clientContext: Option[ClientContext],
      appKey: Option[String], appVer: Option[String], pluginRef: PluginRef, additionalFields: String = "", from: String = "upm") {
    // Gives thirteen columns, with an empty string for each missing optional value. The thirteenth
    // is true or false for whether a build number is present, and additionalFields follows with
    // its own leading pipes.
    println("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%b%s".format(df.format(time), evtType, from, ipAddr,
        clientContext.map(_.serverId).getOrElse(""),
        clientContext.flatMap(_.sen).getOrElse(""),
        appKey.getOrElse(""),
        appVer.getOrElse(""),
        clientContext.map(_.isEvaluation.shows).getOrElse(""),
        clientContext.map(_.userCount.shows).getOrElse(""),
        pluginRef.pluginKey,
        pluginRef.pluginVersion,
        pluginRef.pluginBuildNum.isDefined, additionalFields))
  }
}
