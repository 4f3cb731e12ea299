package com.atlassian.marketplace.http.rest.representations

import java.util.Date

import com.atlassian.marketplace.http.Links
import com.atlassian.marketplace.model.Application

/**
  * A summary of plugin version statistics for a given month. Contains overall totals of plugin versions, plugins,
  * applications and plugins added in that month. The summary information will also be present for each specific
  * application.
  *
  * <p>In the case of versions and plugins in general, "per-application" statistics refer to the number that are
  * compatible with that application; a version or plugin may be compatible with more than one application. For the
  * top-level statistics, however, it is counting the number <i>across</i> all versions and plugins, so if you add
  * them together you may get a higher number than the top-level total. For instance, if there are 5 versions, of
  * which 3 are compatible with JIRA and 3 are compatible with Confluence, the "versions" value would be 5 but the
  * "per-application" values would be 3 each, thus adding up to 6.</p>
  *
  * <p>In the case of plugins added, the overall count is the number of plugins that <i>first-add</i> a plugin
  * version in that month (that is, 1 or 0) while the per-application count is the number of plugins that first-add
  * a plugin version that is compatible with that application. Therefore summing the per-application counts is
  * equivalent to summing the overall count.<p>
  */
sealed case class AggregatePluginStatsRep(
  month: Date,
  versions: Int,
  plugins: Int,
  // note that in JSON, map keys automatically become strings
  applications: Map[Application.Id, ApplicationCountRep],
  pluginsAdded: PluginsAddedCountRep
)

/**
  * Version and plugin counts for a specific application.
  */
sealed case class ApplicationCountRep(
  versions: Int,
  plugins: Int
)

/**
  * Counts for plugins added in a given month, including counts for each application.
  */
sealed case class PluginsAddedCountRep(
  versions: Int,
  plugins: Int,
  // note that in JSON, map keys automatically become strings
  applications: Map[Application.Id, ApplicationCountRep]
)

/**
 * The collection of monthly plugin statistics summaries, together with their links. It is the only
 * type in this file that extends Representation, so the per-month summaries and counts appear only
 * nested inside it. The list order is kept as given, and an empty list is allowed. Because the
 * class is sealed, any subclass must be declared in this file.
 */
sealed case class AggregatePluginStatsCollectionRep(
  links: Links,
  stats: List[AggregatePluginStatsRep]
) extends Representation
