/*
 * Trims each plugin document's categories list to its first three entries, through a per-document
 * function passed to Collection.updateSome that returns the changed document, or none when nothing
 * needs changing.
 */
package com.atlassian.marketplace.model.mongo.script

import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.model.mongo._
import com.mongodb.BasicDBList
import com.mongodb.casbah.Imports._
import scalaz._
import Scalaz._
import scalaz.effect.IO

/**
 * Goes through the plugins collection and, for every plugin with more than three categories,
 * removes all but the first three categories.
 */
object RemoveExtraCategories
{
  def main(args: Array[String]): Unit =
    // The script's IO only runs once unsafePerformIO is called.
    runScript(run, "remove extra categories from plugins with more than 3 categories")(args).unsafePerformIO

  def run(c: ApplicationContext, mongo: MongoContext): IO[Unit] =
  {
    Collection.updateSome(mongo.db("plugins"), removeExtraCategories)
  }

  def removeExtraCategories(obj: MongoDBObject): Option[MongoDBObject] =
  {
    // A missing categories field, or one that is not a list, yields none.
    obj.expand[BasicDBList]("categories").cata(
      categories => {
        if (categories.size > 3) {
          // subList(0, 3) keeps indices 0 to 2, so five categories become the first three.
          obj.put("categories", categories.subList(0, 3))
          println("Removed extra categories from " + obj.expand[String]("pluginKey").getOrElse(""))
          some(obj)
        } else {
          none
        }
      },
      none
    )
  }
}
