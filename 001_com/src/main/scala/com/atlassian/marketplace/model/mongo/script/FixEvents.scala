/*
 * Replays Apache access logs named on the command line to repair the updateEvents Mongo
 * collection. Each line is parsed into a RequestEntry, and only requests to the plugin-update path
 * become UpdateEvents, which carry the app key and build number taken from the URL. For each
 * event, updateOrInsertEvent looks for a stored event from the same IP within seven days either
 * side whose appKey is absent or equal. A match that lacks appKey gets the app key and build
 * number set; with no match, the event is inserted. The shared date format must get its time zone
 * before any line is parsed, which run does first.
 */
package com.atlassian.marketplace.model.mongo.script

import com.atlassian.marketplace._
import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.model.Application.BuildNumber
import com.atlassian.marketplace.model.mongo._
import com.atlassian.marketplace.model.stats.UpdateEvent
import com.mongodb.casbah.Imports._
import com.novus.salat.dao.SalatDAO
import org.joda.time.DateTime
import org.scala_tools.time.Imports._
import scalaz.ImmutableArray
import scalaz.effect.IO
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import scala.io.Source
import scala.util.matching.Regex
import scalaz._, Scalaz._

object FixEvents {
  /**
   * The groups capture the app key and the build number; for example, .../updates/jira/6100 yields
   * "jira" and "6100".
   */
  val updateRex = """/server/1.0/pluginversion/find/updates/(\w+)/(\d+)""".r
  val apacheDateFormat = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z")
  /**
   * The status and bytes groups are captured, but parseAccess discards them along with the method.
   */
  val logRex = new Regex("""(\S+) - - \[([^\]]+)\] "(\w+) (.*) HTTP/\d\.\d" (\d+) (\S+) "(.*)" "(.*)"""", "ip", "date", "method", "url", "status", "bytes", "referrer", "userAgent")

  case class RequestEntry(ipAddr: String, date: Date, url: String, referrer: String, userAgent: String)

  def main(args: Array[String]) {
    runScript(run(ImmutableArray.fromArray(args)) _, "fix events")(args).unsafePerformIO
  }

  private def run(args: ImmutableArray[String])(c: ApplicationContext, mongo: MongoContext): IO[Stream[Unit]] =
    collectK(for {
      _ <- IO(apacheDateFormat.setTimeZone(TimeZone.getTimeZone("America/Chicago"))).liftKleisli[MongoContext].liftMK[StreamT]
      // Each argument not starting with "-" is taken as a log file path, and the stream handles
      // the files one after another.
      fn <- liftKLIO(args.toArray.toStream.filterNot(_.startsWith("-")))
      updateEvents <- createUpdateDao(mongo.db).liftKleisli[MongoContext].liftMK[StreamT]
      _ <- fixEvents(mongo, fn, updateEvents)
    } yield ()).run(mongo)

  private def fixEvents(mongo: MongoContext, fn: String, updateEvents: SalatDAO[UpdateEvent, Long]) = for {
    s <- IO(Source.fromFile(fn)).liftKleisli[MongoContext].liftMK[StreamT]
    ls <- IO(s.getLines).liftKleisli[MongoContext].liftMK[StreamT]
    _ <- pointK[StreamIO, MongoContext, Unit] {
      // The finally closes the file even if a line throws. Lines that fail to parse or miss the
      // update path yield None and are skipped, while matched lines run their Mongo work at once.
      try ls foreach { l =>
        for {
          rq <- parseAccess(l)
          ue <- toUpdateEvent(rq)
        } yield updateOrInsertEvent(ue, updateEvents).run(mongo).unsafePerformIO
      } finally s.close()
    }
  } yield ()

  def updateOrInsertEvent(ue: UpdateEvent, updateEvents: SalatDAO[UpdateEvent, Long]): Kleisli[IO, MongoContext, Unit] =
    Kleisli[IO, MongoContext, Unit]((c: MongoContext) => for {
      _ <- IO.putStrLn(QueryDSL.query(ueQuery(ue)).toString)
      o <- Collection.findOneQ(ueQuery(ue))(updateEvents.collection).run
      _ <- o.cata(
        dbo => updateEvent(updateEvents, ue, dbo),
        Dao.insert(ue)(updateEvents)
      )
    } yield ())

  def updateEvent(updateEvents: SalatDAO[UpdateEvent, Long], ue: UpdateEvent, dbo: DBObject): IO[Unit] =
    // A stored appKey is kept. Otherwise both fields are set only when the app key and a parsed
    // build number are both present.
    if (dbo.isDefinedAt("appKey")) ().point[IO]
    else (ue.appKey <**> ue.appBuildNumber)((app, bn) =>
      Collection.update(dbo,
        MongoDBObject("$set" -> MongoDBObject("appKey" -> app, "appBuildNumber" -> bn)))(updateEvents.collection)
    ).getOrElse(().point[IO])

  // Same IP within a week either side, with a matching or missing app key
  private def ueQuery(ue: UpdateEvent): QueryDSL.Query = {
    val updateTime = new DateTime(ue.time)
    val dateRange = QueryDSL.builder("time").$ranges(
      (updateTime - 7.days).toDate,
      (updateTime + 7.day).toDate
    )
    val appQ = QueryDSL.$any(QueryDSL.builder("appKey").$valExists(false),
      ue.appKey.map(QueryDSL.builder("appKey") :== _).getOrElse(QueryDSL.Top)
    )
    val ipQ = QueryDSL.builder("ipAddr") :== ue.ipAddr
    ipQ.and(dateRange).and(appQ)
  }

  private def createUpdateDao(db: MongoDB): IO[SalatDAO[UpdateEvent, Long]] = for {
    dao <- createDao[UpdateEvent, Long]("updateEvents")(db)
    _ <- compoundIndex(dao.collection, ("clientContext.serverId" -> 1), ("time" -> -1))
    // This index leads with ipAddr, the equality field ueQuery filters on.
    _ <- compoundIndex(dao.collection, ("ipAddr" -> 1), ("clientContext.serverId" -> 1), ("time" -> -1))
  } yield dao

  private def toUpdateEvent(req: RequestEntry): Option[UpdateEvent] =
    updateRex.findFirstMatchIn(req.url) match {
      case Some(updateRex(appKey, buildNumber)) => new UpdateEvent(
        none,
        req.date,
        req.ipAddr,
        appKey.some,
        buildNumber.parseLong.toOption.map(BuildNumber(_)),
        Nil
      ).some
      case None => none
    }

  private def parseAccess(l: String): Option[RequestEntry] =
    logRex.findFirstMatchIn(l) match {
      case Some(logRex(ip, date, _, url, _, _, referrer, userAgent)) =>
        Some(RequestEntry(ip, apacheDateFormat.parse(date), url, referrer, userAgent))
      // Lines that don't match are printed to stdout and dropped.
      case _ => { println("Could not parse: " + l); none }
    }
}
