package com.atlassian.marketplace.model.mongo.script

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo._
import com.atlassian.marketplace.context.ApplicationContext
import com.mongodb.casbah.query.Imports._

import scalaz.Scalaz._
import scalaz.effect.IO

/**
 * Ensures that all version compatibilities have build number ranges that actually match published application
 * versions. If any incompatibilities are found, then (1) the compatibility bounds are moved to the nearest
 * published builds inside the range, and (2) the key of the plugin is printed to stdout.
 */
object FixInvalidCompatibilityBuildNumbers {
  def main(args: Array[String]) {
    runScript(run _, "adjust invalid compatibility build numbers to next lowest published version")(args).
      unsafePerformIO()
  }

  def run(c: ApplicationContext, mongo: MongoContext): IO[Unit] =
    for {
      apps ← Collection.findAll(mongo.db("applications"))
      c ← Collection.updateSome(mongo.db("plugins"), fixCompatibilities(makePublishedBuildNumberMap(apps.toList)) _)
    } yield ()

  // application id -> published build numbers, highest first
  def makePublishedBuildNumberMap(apps: List[DBObject]): Map[Long, List[Long]] =
    (for (
      app ← apps;
      id ← app.getAs[Long]("_id");
      versions ← app.getAs[BasicDBList]("versions").map(asMongoDBObjectList)
    ) yield (id, versions.flatMap(version ⇒
      if(isPublished(version))
        version.getAs[Long]("buildNumber")
      else None).sorted.reverse)).toMap

  def isPublished(version: MongoDBObject): Boolean =
    // Matches the stored type hint against the class name of the published status object.
    version.expand[String]("status._typeHint") === some(ApplicationVersionPublished.getClass.getName)
  
  // Applies f to every item; returns the new list only if at least one item was changed
  def fixList(items: List[MongoDBObject], f: MongoDBObject ⇒ Option[MongoDBObject]): Option[List[MongoDBObject]] = {
    // foldRight keeps the items in their original order while tracking whether f changed any of
    // them.
    val result = items.foldRight((List[MongoDBObject](), false))((item, lastValue) ⇒
      lastValue match {
        case (listOut, haveChanges) ⇒ f(item) match {
          case Some(newItem) ⇒ (newItem :: listOut, true)
          case None ⇒ (item :: listOut, haveChanges)
        }
      }
    )
    // None tells callers the list is untouched, so nothing needs writing back.
    if (result._2) Some(result._1) else None
  }

  def fixCompatibilities(appBuilds: Map[Long, List[Long]])(obj: MongoDBObject): Option[MongoDBObject] = {
    def fixVersion(item: MongoDBObject): Option[MongoDBObject] =
      item.getAs[BasicDBList]("compatibilities").flatMap(cl ⇒
        fixList(asMongoDBObjectList(cl), fixCompatibility).flatMap { fixed ⇒
          // The item is changed in place and then returned.
          item.put("compatibilities", fixed)
          some(item)
        })

    def fixCompatibility(item: MongoDBObject): Option[MongoDBObject] =
      for {
        // A compatibility missing any field, or naming an application absent from the map, is left
        // as is.
        appId ← item.getAs[Long]("application")
        builds ← appBuilds.get(appId)
        min ← item.getAs[Long]("min")
        max ← item.getAs[Long]("max")
        ret ← fixMinMax(item, min, max, builds)
      } yield ret

    // builds are sorted highest first
    def fixMinMax(item: MongoDBObject, min: Long, max: Long, builds: List[Long]): Option[MongoDBObject] = {
      val fixMin =
        // A bound already equal to a published build is kept. Otherwise min rises to the lowest
        // published build at or above it, since builds run highest first: builds 300, 200, 100 and
        // min 150 give 200.
        if (builds.contains(min)) None
        else builds.filter(_ >= min).lastOption
      val fixMax =
        // max drops to the highest published build at or below it: max 250 gives 200. With no such
        // build the bound is left unchanged.
        if (builds.contains(max)) None
        else builds.find(_ <= max)
      if (fixMin.isEmpty && fixMax.isEmpty)
        None
      else {
        fixMin.map(m => item.put("min", Long.box(m)))
        fixMax.map(m => item.put("max", Long.box(m)))
        Some(item)
      }
    }

    val fixedVersions = obj.getAs[BasicDBList]("versions").flatMap(vl ⇒ fixList(asMongoDBObjectList(vl), fixVersion))
    val fixedLatest = obj.getAs[DBObject]("latestPublished").flatMap(v ⇒ fixVersion(v))
    // Only a plugin with a changed compatibility is printed and returned; a missing pluginKey
    // prints an empty key.
    if (fixedVersions.isEmpty && fixedLatest.isEmpty)
      None
    else {
      fixedVersions.map(obj.put("versions", _))
      fixedLatest.map(obj.put("latestPublished", _))
      println("Fixing compatibilities of %s".format(obj.getAsOrElse[String]("pluginKey", "")))
      Some(obj)
    }
  }
}
