package com.atlassian.marketplace.model.mongo.eval.mapreduce

import scalaz.effect.IO
import com.novus.salat.dao.SalatDAO
import com.atlassian.marketplace.model._
import com.mongodb.casbah.map_reduce.MapReduceStandardOutput

/**
 * Use mapReduce to extract all reviews embedded into their respective plugins
 * into a dedicated document collection
 */
case object ReviewsJob {
  def apply(plugins: SalatDAO[Plugin, Plugin.Id],
            reviews: SalatDAO[ReviewWrapper, Review.Id]): IO[Unit] = {
    // Nothing runs until the returned IO is performed.
    IO {
      // Standard output replaces the reviews collection on each run. Each output document is {_id:
      // review id, value: {pluginId, review}}.
      plugins.collection.mapReduce(map, reduce, MapReduceStandardOutput(reviews.collection.name))
    }
  }

  // _id will be assigned from review._id
  val map =
    """
    function () {
      var pluginId = this._id;
      this.reviews.forEach(function(review) {
        emit(review._id, {pluginId: pluginId, review: review});
      });
    }"""

  // each review._id should be unique, so we can ignore the reduce
  val reduce =
    """
    function (key, values) {
      if (values.length > 0) return values[0];
    }"""
}
