/*
 * Writes download records from Mongo to standard output as one pipe-delimited line each. The entry
 * point hands run to runScript; run sets the time zone of the shared formatter df, then
 * exportDownloads loads all applications and builds the downloads DAO. It then streams downloads
 * whose time is on or after 1 March 2012, sorted by ascending time, and looks up each download's
 * plugin. logDownload resolves the application and application version from the download's client
 * context and calls log to print the line.
 */
package com.atlassian.marketplace.model.mongo.script

import java.text.SimpleDateFormat
import java.util.{TimeZone, Date}

import com.atlassian.marketplace.model.mongo.{QueryDSL, MongoContext, Dao, createDao}
import com.atlassian.marketplace.model.stats.{ClientContext, PluginRef, Download}
import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.context.ApplicationContext.{ApplicationStoreApp, PluginStoreApp}
import com.atlassian.marketplace.model.{Application, ApplicationStore, Plugin, PluginStore, TaggedLongOrder}
import com.mongodb.casbah.Imports.MongoDBObject
import com.novus.salat.dao.SalatDAO
import org.joda.time.LocalDate

import com.atlassian.marketplace.{StreamIO, collectK, optionIOToStreamIO, liftK}
import scalaz.Scalaz._
import scalaz.{Kleisli, StreamT}
import scalaz.effect.IO

object ExportDownloads {
  type DownloadDAO = SalatDAO[Download, Long]

  type C = ApplicationContext

  def main(args: Array[String]): Unit =
    runScript(run, "export downloads")(args).unsafePerformIO

  def run(c: C, mongo: MongoContext): IO[Unit] = for {
    // Because df is shared, setting its zone before the export runs makes every printed timestamp
    // use Chicago time.
    _ <- IO { df.setTimeZone(TimeZone.getTimeZone("America/Chicago")) }
    _ <- exportDownloads(mongo).run(c)
  } yield ()

  def exportDownloads(mongo: MongoContext): Kleisli[IO, C, Unit] = for {
    apps <- collectK(ApplicationStore(ApplicationStoreApp).findAll)
    downloads <- createDownloadDao(mongo.db).liftKleisli[C]
    _ <- collectK(outputDownloads(downloads, apps))
  } yield ()

  def outputDownloads(downloads: DownloadDAO, apps: Stream[Application]) = for {
    d <- liftK[StreamIO, C, Download](StreamT.fromStream(Dao.findSomeQ(QueryDSL.builder("time") :>= new LocalDate(2012, 3, 1).toDate)(
      downloads).map(_.sort(MongoDBObject("time" -> 1)).toStream)))
    p <- PluginStore(PluginStoreApp).find(d.pluginId).mapK[StreamIO, Plugin](optionIOToStreamIO.apply)
  } yield logDownload(d, p, apps)

  def logDownload(d: Download, p: Plugin, apps: Stream[Application]): Unit = {
    val app = d.clientContext flatMap { cc =>
      // A linear scan over all applications for each download. A missing client context or an
      // unknown id leaves app empty, and it is printed as "".
      apps.filter(_._id === Application.Id(cc.appId)).headOption
    }
    val appVer = d.clientContext flatMap { cc =>
      for (a <- app; v <- a.version(Application.BuildNumber(cc.appBuildNumber))) yield v.version
    }
    // A download whose build number matches no plugin version prints nothing, because
    // getOrElse(()) makes that case a no-op.
    p.version(d.buildNumber).map { v => (v, PluginRef(p.pluginKey, v.version, p._id.some, Some(v.buildNumber))) } map { case (v, r) =>
      log("download", d.time, d.ipAddr.getOrElse(""), d.clientContext, app.map(_.key).getOrElse(""), appVer.getOrElse(""), r,
        from = d.from.getOrElse("web"))
    } getOrElse (())
  }

  def log(evtType: String, time: Date, ipAddr: String, clientContext: Option[ClientContext], appKey: String,
          appVer: String, pluginRef: PluginRef, additionalFields: String  = "", from: String  = "upm"): Unit = {
    // The line has thirteen pipe-separated fields. The last is %b, which is true when a plugin
    // build number is set, as logDownload always sets it. additionalFields follows it with no
    // separator, so with the default "" the line ends in "true".
    println("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%b%s".format(df.format(time),
      evtType, from, ipAddr,
      clientContext.map(_.serverId).getOrElse(""),
      clientContext.flatMap(_.sen).getOrElse(""), appKey, appVer,
      clientContext.map(_.isEvaluation.shows).getOrElse(""),
      clientContext.map(_.userCount.shows).getOrElse(""),
      pluginRef.pluginKey, pluginRef.pluginVersion, pluginRef.pluginBuildNum.isDefined,
      additionalFields))
  }

  val df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z")

  /**
   * Partially applied, so exportDownloads can supply the database later.
   */
  private val createDownloadDao = createDao[Download, Long]("downloads") _
}
