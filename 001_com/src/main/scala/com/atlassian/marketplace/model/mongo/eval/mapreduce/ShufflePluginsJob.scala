package com.atlassian.marketplace.model.mongo.eval.mapreduce

import scalaz.effect.IO
import com.novus.salat.dao.SalatDAO
import com.atlassian.marketplace.model._
import com.mongodb.casbah.map_reduce.MapReduceStandardOutput

/**
 * Use mapReduce generate a collection of shuffled plugins
 */
case object ShufflePluginsJob {
  def apply(plugins: SalatDAO[Plugin, Plugin.Id],
            shuffled: SalatDAO[ShuffledPluginWrapper, Double]): IO[Unit] = {
    IO {
      plugins.collection.mapReduce(map, reduce, MapReduceStandardOutput(shuffled.collection.name))
    }
  }

  /**
   * Keys are a random integer below 10000 with the plugin id and a final 1 appended as the fraction,
   * e.g. 4821 and id 37 give 4821.371.
   */
  val map =
    """
    function () {
      var pluginId = this._id, plugin = this;
      // the randomId will be generated using a random number, with a decimal representation of the plugin id.
      // this avoid collisions, while allowing for the random sorting
      // the trailing "1" keeps any trailing zeros of the id significant in the parsed value
      var randomId = parseFloat(Math.floor(Math.random() * 10000) + "." + pluginId + "1")
      emit(randomId, plugin);
    }"""

  // each randomId is expected to be unique, so the reduce just keeps the first value
  val reduce =
    """
    function (key, values) {
      if (values.length > 0) return values[0];
    }"""
}

/**
 * Mirrors the mapReduce output shape: _id is the random key, value the emitted plugin.
 */
case class ShuffledPluginWrapper(_id: Double, value: Plugin)
