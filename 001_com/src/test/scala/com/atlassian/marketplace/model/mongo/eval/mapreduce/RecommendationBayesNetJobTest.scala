/*
 * Runs RecommendationBayesNetJob over an in-memory Mongo server that supports map/reduce. It seeds
 * four installs, then reads back the output document for plugin a and checks its install count and
 * its co-installed plugins, with their probabilities, most probable first.
 */
package com.atlassian.marketplace.model.mongo.eval.mapreduce

import com.mongodb.casbah.Imports._
import de.bwaldvogel.mongo.MongoServer
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.mongo.MapReduceBackend

class RecommendationBayesNetJobTest {
  @Test def recommendsCoInstalledPluginsMostProbableFirst(): Unit = {
    val server = new MongoServer(new MapReduceBackend)
    server.bind("127.0.0.1", 0)
    val client = MongoClient(new ServerAddress(server.getLocalAddress))
    try {
      val db = client("pac")
      // Inside this loop, server is the install's _id and hides the MongoServer. The finally block
      // still shuts down the outer server.
      for ((plugins, server) <- Seq(List("a", "b"), List("b", "a"), List("a", "c"), List("d")).zipWithIndex)
        db("installs").insert(MongoDBObject("_id" -> server, "value" -> MongoDBObject("plugins" -> plugins)))
      RecommendationBayesNetJob(db("installs"), db("bayesnet")).unsafePerformIO
      val a = db("bayesnet").findOneByID("a").get.as[DBObject]("value")
      assertEquals(3.0, a("installs"))
      // Plugin a is in installs 0, 1 and 2. b shares two of those installs and c shares one, which
      // gives 2/3 and 1/3. d is only ever installed alone, so it is not in a's list.
      assertEquals(List("b" -> 2.0 / 3, "c" -> 1.0 / 3),
        a.as[MongoDBList]("recommendations").map { case o: DBObject => o.as[String]("key") -> o.as[Double]("probability") })
    } finally { client.close(); server.shutdownNow() }
  }
}
