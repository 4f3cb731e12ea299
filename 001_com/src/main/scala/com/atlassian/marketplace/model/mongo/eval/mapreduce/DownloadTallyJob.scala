/*
 * Tallies plugin downloads with a MongoDB map-reduce. Each download document is mapped to one
 * record keyed by its pluginId, holding a total, a recent flag, and single-entry week and month
 * tallies. reduce then merges the records for each plugin into summed totals and per-start-date
 * week and month lists, and repeats the same figures for each build number. The job is wrapped in
 * IO, and its results are written into the tallies collection, whose documents carry the plugin id
 * as _id and the merged record as value.
 */
package com.atlassian.marketplace.model.mongo.eval.mapreduce

import com.atlassian.marketplace.model.Plugin
import com.atlassian.marketplace.model.stats._
import com.mongodb.casbah.map_reduce.MapReduceStandardOutput
import com.novus.salat.dao.SalatDAO
import org.scala_tools.time.Imports._
import scalaz.effect.IO

/**
 * The map JavaScript is a format template: %d receives the cutoff in epoch milliseconds, and its
 * modulo is written %% so that format leaves a single %. A week start steps back (day + 6) % 7
 * days to Monday; for example, a Wednesday (getUTCDay 3) steps back 2 days and a Sunday (0) steps
 * back 6. reduce matches tallies by start date after setting both dates to UTC midnight, and adds
 * matching counts into the first entry found. It also takes the first pluginId it meets and
 * attaches the matching plugins document as plugin.
 */
case object DownloadTallyJob {

  /**
   * The recent cutoff, now minus 14 days, is formatted into map each time map is read, so every
   * run compares against the time at which it is performed. Nothing runs until the
   * returned IO is performed.
   */
  def apply(downloads: SalatDAO[Download, Long], tallies: SalatDAO[DownloadTallyWrapper, Plugin.Id]): IO[Unit] = 
    // mapReduce runs map over the downloads collection and writes the reduced records to the
    // collection named by tallies; tallies supplies only that name. MongoDB never calls reduce for
    // a key emitted once, so a plugin with a single download keeps the raw map record with
    // totalCount 1 and no plugin field.
    IO(downloads.collection.mapReduce(map, reduce, MapReduceStandardOutput(tallies.collection.name)))

  // Emits the counts for a single download, keyed by pluginId: a total, a recent count, week and
  // month tallies, and the same figures broken down by build number.
  def map = """
    function () {
      var setToMidnight = function(date) {
        date.setUTCHours(0);
        date.setUTCMinutes(0);
        date.setUTCSeconds(0);
        date.setUTCMilliseconds(0);
      };
      var pluginId = this.pluginId;
      var downloadDay = new Date(this.time.getTime());
      setToMidnight(downloadDay);
      var weekStart = new Date(downloadDay.getTime());
      // this uses Monday as the start of the week, since that is what most of the world 
      // (and more importantly, Joda Time) considers to be the start of the week.
      weekStart.setUTCDate(weekStart.getUTCDate() - ((weekStart.getUTCDay() + 6) %% 7));
      var monthStart = new Date(downloadDay.getTime());
      monthStart.setUTCDate(1);
      // if this download is recent enough, count it:
      var recentCount = 0;
      if (this.time.getTime() > %d) {
        recentCount = 1;
      }
      var weekCountObj = {startDate: weekStart, totalCount: 1};
      var monthCountObj = {startDate: monthStart, totalCount: 1};
      var emitObj = {pluginId: pluginId, totalCount: 1, recentCount: recentCount, weekCounts: [weekCountObj], monthCounts: [monthCountObj], versions: {}};
      var versionObj = {totalCount: 1, recentCount: recentCount, weekCounts: [weekCountObj], monthCounts: [monthCountObj]};
      emitObj.versions[this.buildNumber.toNumber()] = versionObj;
      emit(pluginId, emitObj);
    }""".format(DateTime.now.minus(14.days).getMillis())

  // Combines the download count data for each plugin.
  val reduce = """
    function (key, values) {
      var setToMidnight = function(date) {
        date.setUTCHours(0);
        date.setUTCMinutes(0);
        date.setUTCSeconds(0);
        date.setUTCMilliseconds(0);
        return date;
      };
      var result = {totalCount: 0, recentCount: 0, weekCounts: [], monthCounts: [], versions: {}};
      values.forEach(function(value) {
        if (!result.pluginId && value.pluginId) {
          result.pluginId = value.pluginId;
          var pluginResult = db.plugins.find({'_id': value.pluginId});
          pluginResult.forEach(function (plugin) {
            result.plugin = plugin;
          });
        }
        result.totalCount += value.totalCount;
        result.recentCount += value.recentCount;
        // returns the first value in the array that satisfies the predicate, or the default value 
        // if none satisfy (in this case, the default value is also added to the array in a terrible 
        // display of mutability).
        function findCount(array, startDate, valueIfNotFound) {
          var predicate = function (v) {
            return setToMidnight(v.startDate).getTime() === setToMidnight(startDate).getTime();
          }
          var filtered = array.filter(predicate)
          if (filtered.length > 0) {
            return filtered[0];
          } else {
            array.push(valueIfNotFound);
            return valueIfNotFound;
          }
        }
        value.weekCounts.forEach(function (tally) {
          var currentCount = findCount(result.weekCounts, tally.startDate, {startDate: tally.startDate, totalCount: 0});
          currentCount.totalCount += tally.totalCount;
        });
        value.monthCounts.forEach(function (tally) {
          var currentCount = findCount(result.monthCounts, tally.startDate, {startDate: tally.startDate, totalCount: 0});
          currentCount.totalCount += tally.totalCount;
        });
        for (var version in value.versions) {
          if (!result.versions[version]) {
            result.versions[version] = {weekCounts: [], monthCounts: [], totalCount: 0, recentCount: 0};
          }
          value.versions[version].weekCounts.forEach(function (tally) {
            var currentCount = findCount(result.versions[version].weekCounts, tally.startDate, {startDate: tally.startDate, totalCount: 0});
            currentCount.totalCount += tally.totalCount;
          });
          value.versions[version].monthCounts.forEach(function (tally) {
            var currentCount = findCount(result.versions[version].monthCounts, tally.startDate, {startDate: tally.startDate, totalCount: 0});
            currentCount.totalCount += tally.totalCount;
          });
          result.versions[version].totalCount += value.versions[version].totalCount;
          result.versions[version].recentCount += value.versions[version].recentCount;
        }
      });
      return result;
    }"""
}
