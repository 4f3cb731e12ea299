package com.atlassian.marketplace.model.mongo.eval.mapreduce

import com.atlassian.marketplace.model._
import com.mongodb.casbah.Imports._
import com.mongodb.casbah.map_reduce.MapReduceStandardOutput
import com.novus.salat.dao._
import scalaz.effect.IO

case object PluginRatingJob {
  /**
   * This returns an IO monad wrapping our mapreduce operation. This prevents the execution of the
   * mapreduce until we call unsafePerformIO on the monad, e.g.
   *
   *     val op = PluginRatingJob(plugins, rated)
   *     //nothing has happened yet
   *     op.unsafePerformIO
   *     //map-reduce runs
   */
  def apply(plugins: SalatDAO[Plugin, Plugin.Id], rated: SalatDAO[RatedPluginWrapper, Plugin.Id]): IO[Unit] = {
    IO { plugins.collection.mapReduce(map, reduce, MapReduceStandardOutput(rated.collection.name)) }
  }

  /**
   * Scores each plugin by the lower bound of a Wilson score interval with z = 1.95, mapped back to
   * the star scale, so few reviews pull the score down. One FourStars review gives x = 1 and a
   * score of about 1.62. Reviews flagged by Akismet are dropped first, and a plugin with none left
   * scores 0.
   */
  val map =
    """
    function() {
      var z = 1.95;
      var stars = 0;
      var score = 0;
      var plugin = this;
      var reviews = plugin.reviews.filter(function(rev) {
          return !rev.flaggedByAkismet;
        });
      var reviewCount = reviews.length;

      function starValue(type) {
        var stars = type.match(/\.([^.]+)\$$/)[1];

        switch (stars) {
          case "OneStar"   : return 1; break;
          case "TwoStars"  : return 2; break;
          case "ThreeStars": return 3; break;
          case "FourStars" : return 4; break;
          default          : return 0;
        }
      };

      function computeAverage(stars, reviewCount) {
        return stars / reviewCount;
      };

      function computeScore(positive, size) {
        var average;
        var score;

        if (size === 0) {
          return 0;
        }

        average = computeAverage(positive, size);
        x = (average - 1) / 3;

        score = ((x + (z * z) / (2 * size)) - z * Math.sqrt(x * (1 - x) / size + (z*z) / (4 * size * size))) / (1 + z * z / size);
        score = 1 + 3 * score;

        return score;
      };

      if (reviewCount > 0) {
        reviews.forEach(function(review) {
          stars += starValue(review.stars._typeHint);
        });

        score = computeScore(stars, reviewCount);
      }

      emit(plugin._id, { plugin: plugin, score: score });
    }"""

  /**
   * The map emits once per plugin _id, so the first value is kept.
   */
  val reduce =
    """
    function(key, values) {
      if (values.length > 0) {
        return values[0];
      }
    }"""
}

/**
 * Matches the {_id, value} documents that map-reduce writes to its output collection.
 */
case class RatedPluginWrapper(
  _id: Plugin.Id,
  value: RatedPlugin
)

sealed case class RatedPlugin(score: Double, plugin: Plugin)
