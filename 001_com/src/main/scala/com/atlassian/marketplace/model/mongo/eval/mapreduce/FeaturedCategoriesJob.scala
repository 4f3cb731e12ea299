/*
 * Copies every category into the featured collection under a random numeric key by map-reduce, so
 * reading that collection in _id order lists the categories shuffled.
 */
package com.atlassian.marketplace.model.mongo.eval.mapreduce

import com.atlassian.marketplace.model._
import com.mongodb.casbah.map_reduce.MapReduceStandardOutput
import com.novus.salat.dao.SalatDAO
import scalaz.effect.IO

/**
 * Output document shape: the random key as _id and the category as value.
 */
private[mongo] case class FeaturedCategoryWrapper(_id: Double, value: Category)

case object FeaturedCategoriesJob {
  
  def apply(categories: SalatDAO[Category, Category.Id], featured: SalatDAO[FeaturedCategoryWrapper, Double]): IO[Unit] =
    IO(categories.collection.mapReduce(map, reduce, MapReduceStandardOutput(featured.collection.name)))

  /**
   * For a random part of 4271 and a category id of 15, the key is 4271.15.
   */
  val map = """
    function () {
      var categoryId = this._id, category = this;
      // the randomId will be generated using a random number, with a decimal representation of the category id.
      // this avoid collisions, while allowing for the random sorting
      var randomId = parseFloat(Math.floor(Math.random() * 10000) + "." + categoryId)
      emit(randomId, category);
    }"""

  /**
   * Called only for keys that were emitted more than once, and keeps the first category.
   */
  val reduce = """
    function (key, values) {
      if (values.length > 0) return values[0];
    }"""
}
