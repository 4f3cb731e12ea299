package com.atlassian.marketplace.model.mongo.eval.mapreduce

import com.atlassian.marketplace.model.Plugin
import com.atlassian.marketplace.model.stats.DownloadTallyWrapper
import com.novus.salat.dao.SalatDAO
import com.mongodb.casbah.map_reduce.MapReduceStandardOutput
import scalaz.effect.IO

/**
 * A map-reduce job in which the map and reduce operations are implemented in Javascript and run by MongoDB.
 *
 * It aggregates the per-period download tallies of all plugins by period start date, with a per-application
 * breakdown based on each plugin's compatibilities, and writes the results to the collections
 * monthlyAggregateDownloadTallies and weeklyAggregateDownloadTallies.
 */
case object AggregateDownloadTallyJob {
  def apply(tallies: SalatDAO[DownloadTallyWrapper, Plugin.Id]): IO[Unit] = {
    IO {
      for {
        // Runs month then week. For "month" the job reads monthCounts and writes
        // monthlyAggregateDownloadTallies.
        timeUnit <- List("month", "week")
      } {
        tallies.collection.mapReduce(
          map(timeUnit + "Counts"),
          reduce,
          MapReduceStandardOutput(timeUnit + "lyAggregateDownloadTallies")
        )
      }
    }
  }

  /**
   * The placeholder is textually replaced, so the field name must be a valid Javascript
   * identifier. Every compatible application is credited with the full period total. Application
   * figures can therefore add up to more than totalCount. When the tally has no embedded plugin,
   * the plugin is looked up by the tally's _id.
   */
  def map(timeUnitCountField: String) = """
    function () {
      var pluginTally = this.value;
      // build a set of application ids this plugin is compatible with:
      var compatibleApps = function (plugin) {
        var applicationIds = {};
        if (!plugin || !plugin.versions) return applicationIds;
        plugin.versions.forEach(function(v) {
          v.compatibilities.forEach(function(c) {
            applicationIds[c.application.toNumber()] = true;
          });
        });
        return applicationIds;
      };
      var plugin = pluginTally.plugin || db.plugins.find({_id: this._id})[0];
      var applicationIds = compatibleApps(plugin);
      pluginTally.TIMEUNITCOUNTFIELD.forEach(function (periodTally) {
        var result = {startDate: periodTally.startDate, totalCount: periodTally.totalCount, applications: {}};
        for (var appId in applicationIds) {
          result.applications[appId] = periodTally.totalCount;
        }
        emit(periodTally.startDate, result);
      })
    }""".replaceAll("TIMEUNITCOUNTFIELD", timeUnitCountField)

  /**
   * The output keeps the emitted shape, so MongoDB can feed it back into reduce.
   */
  val reduce = """
    function (key, values) {
      var result = {totalCount: 0, applications: {}}
      values.forEach(function(value) {
        result.unit = value.unit;
        result.startDate = value.startDate;
        result.totalCount += value.totalCount;
        for (var field in value.applications) {
          if(!result.applications[field]) result.applications[field] = 0;
          result.applications[field] = result.applications[field] + parseInt(value.applications[field]);
        }
      });
      return result;
    }"""
}
