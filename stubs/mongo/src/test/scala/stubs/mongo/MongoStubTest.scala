/*
 * Runs map-reduce through the legacy Java driver on a MongoServer with MapReduceBackend, checking
 * that map, reduce (which reads plugins through db) and finalize all run, and that REPLACE and
 * REDUCE output fill tallies.
 */
package stubs.mongo

import com.mongodb._
import de.bwaldvogel.mongo.MongoServer
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test

class MongoStubTest {
  val day = 86400000L

  @Test def mapReduceRunsTheJobsJavaScriptThroughTheLegacyDriver(): Unit = {
    val server = new MongoServer(new MapReduceBackend)
    server.bind("127.0.0.1", 0)
    val client = new MongoClient(new ServerAddress(server.getLocalAddress))
    try {
      val db = client.getDB("pac")
      db.getCollection("plugins").insert(new BasicDBObject("_id", 7L).append("name", "p7"))
      val downloads = db.getCollection("downloads")
      // Plugin 7 downloads on days 1 and 2, plugin 8 on day 3, each at 01:00 UTC, which map
      // truncates to midnight.
      for ((plugin, d) <- Seq(7L -> 1, 7L -> 2, 8L -> 3))
        downloads.insert(new BasicDBObject("pluginId", plugin).append("time", new Date(d * day + 3600000)).append("buildNumber", 100L))
      def mapReduce(out: MapReduceCommand.OutputType, query: DBObject) = { val cmd = new MapReduceCommand(downloads,
        "function () { var d = new Date(this.time.getTime()); d.setUTCHours(0); emit(this.pluginId, {n: 1, build: this.buildNumber.toNumber(), last: d}); }",
        """function (k, vs) { var r = {n: 0, last: new Date(0)};
             vs.forEach(function (v) { r.n += v.n; if (v.last > r.last) r.last = v.last; });
             db.plugins.find({_id: k}).forEach(function (p) { r.name = p.name; }); return r; }""",
        "tallies", out, query)
        // Finalize sets key to pluginId × 10, giving 70 and 80.
        cmd.setFinalize("function (k, v) { v.key = k.toNumber() * 10; return v; }")
        downloads.mapReduce(cmd) }
      mapReduce(MapReduceCommand.OutputType.REPLACE, null)
      def tally(id: Long) = db.getCollection("tallies").findOne(id).get("value").asInstanceOf[DBObject]
      assertEquals(List(2.0, new Date(2 * day), "p7", 70.0), List("n", "last", "name", "key").map(tally(7).get))
      // Plugin 8 emits one value, so reduce skips it: build stays, name is absent.
      assertEquals(List(1.0, 100.0, 80.0), List("n", "build", "key").map(tally(8).get))

      // REDUCE merges with the stored tallies: the filter keeps days 2 and 3, so plugin 7 gets 2 +
      // 1 = 3 and plugin 8 gets 1 + 1 = 2.
      mapReduce(MapReduceCommand.OutputType.REDUCE, new BasicDBObject("time", new BasicDBObject("$gt", new Date(2 * day))))
      assertEquals(List(3.0, "p7"), List("n", "name").map(tally(7).get))
      assertEquals(2.0, tally(8).get("n"))
    } finally { client.close(); server.shutdownNow() }
  }
}
