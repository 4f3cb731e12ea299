package com.atlassian.marketplace.model.mongo.eval.mapreduce

import com.atlassian.marketplace.model._, Application.Id.ApplicationIdShow
import com.atlassian.marketplace.model.mongo.eval.PluginApplicationsDao
import com.novus.salat.dao._
import com.mongodb.casbah.map_reduce.MapReduceStandardOutput
import scalaz._
import scalaz.effect.IO
import scalaz.syntax.monad._
import scalaz.syntax.show._

/**
 * The PluginApplicationsJob produces a collection of plugins with only
 * published plugin versions per application
 * Essentially this is a custom index.
 */
case object PluginApplicationsJob {

  import Plugin.Id

  /**
   * map a plugin document to an application
   */
  def map(a: Application.Id) =
    """
    function() {
      var plugin = this;
      if (plugin.approval._typeHint !== 'com.atlassian.marketplace.model.PluginApproved$') return;
      this.versions.forEach(function(ver) {
        if (ver.status._typeHint === 'com.atlassian.marketplace.model.PluginVersionPublished$') {
          ver.compatibilities.forEach(function(compat) {
            if (compat.application.valueOf() === NumberLong(APPLICATION).valueOf()) {
              plugin.versions = [ver]; // set the version in question to be the only version
              emit(plugin._id, plugin);
            }
          });
        }
      });
    }""".replaceAll("APPLICATION", a.shows)

  /**
   * merges the values emitted for a plugin (plugin.id) into a single plugin
   * holding every distinct version (by build number)
   */
  val reduce =
    """
    function(key, values) {
      var result,
          equals = function(ver1) { return function(ver2) { 
              return ver1.buildNumber === ver2.buildNumber;
          }};
      values.forEach(function(value) {
        result = result || value;
        value.versions.forEach(function(ver) {
          if (!result.versions.some(equals(ver))) result.versions.push(ver);
        });
      });
      return result;
    }"""

  /**
   * apply the map/reduce to the plugins collection to generate
   * multiple plugin collections based on filtered data from the original
   */
  def apply(plugins: SalatDAO[Plugin, Id]): IO[Unit] = {
    // One map/reduce runs per application id, and each writes to that application's own
    // collection, so plugins appear once per compatible application.
    def go: StreamT[IO, Unit] =
      for {
        a <- appIds(plugins)
        // Wrapping the call in IO delays it until the stream is run; lifting it into StreamT makes
        // each job run after its id is produced, one at a time.
        r <- IO[Unit](plugins.collection.mapReduce(map(a), reduce,
          new MapReduceStandardOutput(PluginApplicationsDao.collectionName(a)))).liftM[StreamT]
      } yield ()

    // Converting to a Stream inside IO runs every step in order; the Unit results are discarded.
    go.toStream.map(_ => ())
  }
}
