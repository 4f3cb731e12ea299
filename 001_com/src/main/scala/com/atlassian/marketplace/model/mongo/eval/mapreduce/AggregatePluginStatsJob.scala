/*
 * Builds and runs a MongoDB map/reduce that turns each approved plugin into monthly chart totals,
 * and writes the results into the collection named by the stats DAO. The map function is
 * JavaScript generated in Scala. Application ids and the list of month starts are spliced into it
 * as literal arrays. For each month, the map emits cumulative counts of published versions and
 * plugins, split by marketplace type and by application, plus whether the plugin was first
 * released that month. The reduce function sums all emissions that share a month key.
 */
package com.atlassian.marketplace.model.mongo.eval.mapreduce

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.Application.Id.ApplicationIdShow
import com.atlassian.marketplace.model.stats._
import com.mongodb.casbah.map_reduce.MapReduceStandardOutput
import com.novus.salat.dao.SalatDAO

import org.scala_tools.time.Imports._
import org.joda.time.DateTimeConstants

import scalaz.effect.IO
import scalaz.syntax.show._

/**
 * This is a map/reduce job to aggregate plugin stats for the marketplace web UI charts.
 */
case object AggregatePluginStatsJob {
  /**
   * Only describes the work: nothing reaches MongoDB until the returned IO is run, and the
   * application ids are fetched first because the map source depends on them.
   */
  def apply(
    plugins: SalatDAO[Plugin, Plugin.Id],
    stats: SalatDAO[AggregatePluginStatsWrapper, AggregatePluginStatsWrapper.Id]
  ): IO[Unit] =
    for {
      apps <- appIds(plugins).toStream
      // The map source is generated inside this step, so its month list ends at the current date
      // when the IO runs.
      _ <- IO[Unit] { plugins.collection.mapReduce(map(apps), reduce, new MapReduceStandardOutput(stats.collection.name)) }
    } yield ()

  /**
   * monthsBetween(d1, d2) produces a stream of LocalDates one month apart, starting with d1 and
   * ending with the last one that is before or equal to d2.
   */
  def monthsBetween(start: LocalDate, end: LocalDate): Stream[LocalDate] =
    // Each step adds one month to the previous element, so a start on the 15th with an end on the
    // 14th two months later yields two elements. The next candidate falls on the 15th, after the
    // end. The head is always produced, so a start after the end still gives one element. The tail
    // is lazy, and later elements are built only when read.
    start #:: { if (start.plusMonths(1).isAfter(end)) Stream.Empty else monthsBetween(start.plusMonths(1), end) }

  /**
   * Each id is rendered through its Show instance and joined with commas. The text is pasted
   * verbatim into the JavaScript source, so each rendering must be a valid JavaScript expression.
   */
  def makeAppsArray(apps: Stream[Application.Id]): String =
    "[ %s ]".format(apps.map(_.shows).mkString(", "))

  /**
   * Each month becomes a Date at UTC midnight. For first-of-month values, this equals what the
   * map's startOfMonth returns, so the getTime comparison in makePluginsAdded can match.
   */
  def makeMonthsList(months: Stream[LocalDate]): String =
    "[ %s ]".format(months map { m =>
      """new Date(%d)""".format(m.toDateMidnight(DateTimeZone.UTC).getMillis)
    } mkString(", "))

  /**
   * The map and reduce functions are written in Javascript (ECMAScript 5).
   */
  def map(apps: Stream[Application.Id]): String =
    """function () {
      var plugin = this;
      if (/from translations\.example$/.test(plugin.name) || plugin.approval._typeHint !== 'com.atlassian.marketplace.model.PluginApproved$') return;
      var apps = %s;
      var months = %s;
      var startOfMonth = function(date) {
        date.setUTCHours(0);
        date.setUTCMinutes(0);
        date.setUTCSeconds(0);
        date.setUTCMilliseconds(0);
        date.setUTCDate(1);
        return date;
      };
      var makeVersionsByMarketplaceType = function(versions) {
        var versionsByMarketplaceType = {};
        versions.forEach(function(version) { 
          versionsByMarketplaceType[version.marketplaceType._typeHint] = {
            versions: (versionsByMarketplaceType[version.marketplaceType._typeHint] ? versionsByMarketplaceType[version.marketplaceType._typeHint].versions : 0) + 1, 
            plugins: 1
          }; 
        });
        return versionsByMarketplaceType;
      };
      var makeVersionsByApplication = function(versions) {
        var versionsByApp = {}
        for (var i in apps) {
          var versionsForThisApp = versions.filter(function(version) {
            return version.compatibilities.filter(function(compat) {
              return compat.application == apps[i]; 
            }).length > 0;
          });
          versionsByApp[apps[i]] = {
            plugins: versionsForThisApp.length > 0 ? 1 : 0,
            versions: versionsForThisApp.length,
            marketplaceTypes: makeVersionsByMarketplaceType(versionsForThisApp)
          };
        }
        return versionsByApp;
      };
      var makePluginsAdded = function(versions, month) {
        if (versions.length === 0) return { plugins: 0, versions: 0, applications: {} };
        var sortedVersions = versions.sort(function (v1, v2) { return v1.release.date - v2.release.date;});
        var firstVersion = sortedVersions[0];
        if (startOfMonth(firstVersion.release.date).getTime() === month.getTime()) {
          return {
            plugins: 1,
            versions: 1,
            applications: makeVersionsByApplication([firstVersion])
          };
        } else {
          return { plugins: 0, versions: 0, applications: {} };
        }
      };
      var makeEmitObj = function(month, plugin) {
        var versions = plugin.versions.filter(function(version) { 
          return version.status._typeHint === 'com.atlassian.marketplace.model.PluginVersionPublished$' && startOfMonth(version.release.date) <= month; 
        });
        var byMarketplaceType = makeVersionsByMarketplaceType(versions);
        var byApplication = makeVersionsByApplication(versions);
        var pluginsAdded = makePluginsAdded(versions, month);
        var emitObj = {
          month: month,
          plugins: versions.length > 0 ? 1 : 0,
          versions: versions.length,
          marketplaceTypes: byMarketplaceType,
          applications: byApplication,
          pluginsAdded: pluginsAdded
        };
        return emitObj;
      };
      months.forEach(function (month) {
        emit(month.getTime(), makeEmitObj(month, plugin))
      });
    }""".format(
      makeAppsArray(apps),
      makeMonthsList(monthsBetween(new LocalDate(2006, DateTimeConstants.FEBRUARY, 1), LocalDate.now))
    )

  /**
   * Sums every emitted value for one month key into a single object with the same shape as an
   * emission. Because of that shared shape, its output can be fed back in as a value. The month is
   * copied from the values rather than the key, so it stays a Date while the key is milliseconds.
   * Plugin counts add up to plugin totals because the map emits only 0 or 1 per plugin. Missing
   * counts are treated as 0, and a marketplace type or application seen only in some values is
   * created at zero before adding.
   */
  val reduce: String =
    """
    function(key, values) {
      var addPluginsAndVersions = function(src, dest) {
        dest.versions += (src.versions || 0);
        dest.plugins += (src.plugins || 0);
      };
      var addMarketplaceTypes = function(src, dest) {
        for (var marketplaceType in src.marketplaceTypes) {
          dest.marketplaceTypes[marketplaceType] = dest.marketplaceTypes[marketplaceType] || {versions: 0, plugins: 0};
          addPluginsAndVersions(src.marketplaceTypes[marketplaceType], dest.marketplaceTypes[marketplaceType]);
        }
      };
      var addApplications = function(src, dest) {
        for (var app in src.applications) {
          dest.applications[app] = dest.applications[app] || {versions: 0, plugins: 0, marketplaceTypes: {}};
          addPluginsAndVersions(src.applications[app], dest.applications[app]);
          addMarketplaceTypes(src.applications[app], dest.applications[app]);
        }
      };
      var addPluginsAdded = function(src, dest) {
        addPluginsAndVersions(src.pluginsAdded, dest.pluginsAdded);
        addApplications(src.pluginsAdded, dest.pluginsAdded);
      };
      var ret = {month: key, versions: 0, plugins: 0, marketplaceTypes: {}, applications: {}, pluginsAdded: { versions: 0, plugins: 0, applications: {} } };
      values.forEach(function(value) {
        ret.month = value.month;
        addPluginsAndVersions(value, ret);
        addMarketplaceTypes(value, ret);
        addApplications(value, ret);
        addPluginsAdded(value, ret);
      });
      return ret;
    }"""
}
