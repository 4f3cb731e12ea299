/*
 * Builds, for each plugin key, how many installs contain it and how often each other plugin is
 * installed alongside it, as a conditional probability. Map emits one record per plugin per
 * install, reduce sums install and partner counts per key, and finalize turns counts into sorted
 * probabilities.
 */
package com.atlassian.marketplace.model.mongo.eval.mapreduce

import com.mongodb.casbah.Imports._
import com.mongodb.casbah.map_reduce.MapReduceStandardOutput
import scalaz.Scalaz._
import scalaz.effect.IO

case object RecommendationBayesNetJob {
  /**
   * This returns an IO monad wrapping our mapreduce operation. This prevents the execution of the
   * mapreduce until we call unsafePerformIO on the monad, e.g.
   *
   *     val op = RecommendationBayesNetJob(pluginsPerInstall, bayesnet)
   *     //nothing has happened yet
   *     op.unsafePerformIO
   *     //map-reduce runs
   */
  def apply(pluginsPerInstall: MongoCollection, bayesnet: MongoCollection): IO[Unit] = {
    IO { pluginsPerInstall.mapReduce(map, reduce, MapReduceStandardOutput(bayesnet.name), finalizeFunction = finalizeFn.some) }
  }

  /**
   * Example: plugins [a, b, c] emits a with partners b and c, b with a and c, c with a and b, each
   * with installs 1. Using slice copies the array, so splice leaves the source untouched.
   */
  val map =
    """
    function () {
      for (var i = 0; i < this.value.plugins.length; i++) {
        var others = [],
            key = this.value.plugins[i],
            otherKeys = this.value.plugins.slice();
        otherKeys.splice(i, 1)
        otherKeys.forEach(function (otherKey) {
          others.push({key: otherKey, count: 1})
        });
        emit(key, {'pluginKey': key, 'recommendations': others, installs: 1})
      }
    }"""

  /**
   * Returns the same shape that map emits, so MongoDB can reduce the result again.
   */
  val reduce =
    """
    function (key, values) {
      var ret = {'pluginKey': key, recommendations: [], installs: 0}
      values.forEach(function (value) {
        ret.installs += value.installs;
        value.recommendations.forEach(function (o) {
          var retValue = ret.recommendations.filter(function (obj) { return obj.key === o.key; });
          if (retValue.length === 0) {
            retValue = {key: o.key, count: 0};
            ret.recommendations.push(retValue);
          } else {
            retValue = retValue[0]
          }
          retValue.count += o.count;
        });
      });
      return ret;
    }"""

  /**
   * Example: installs 4 and a partner count 3 give probability 0.75.
   */
  val finalizeFn =
    """
    function (key, value) {
      value.recommendations.forEach(function (o) {
        o.probability = o.count / value.installs;
      });
      value.recommendations.sort(function (a, b) {
        return b.probability - a.probability
      });
      return value;
    }"""
}
