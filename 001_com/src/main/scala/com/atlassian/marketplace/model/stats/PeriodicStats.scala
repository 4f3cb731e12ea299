/*
 * Immutable record of one period's counts per Qualifier for an application version, with a request
 * total and last-change audit fields.
 */
package com.atlassian.marketplace.model.stats

import com.atlassian.marketplace.model._

import org.scala_tools.time.Imports._

sealed case class PeriodicStats(
  aggregates: Map[Qualifier, Int],
  periodStart: DateTime,
  periodEnd: DateTime,
  application: Application,
  applicationVersion: ApplicationVersion,
  totalRequests: Int,
  lastModifiedBy: String,
  lastModified: DateTime
)
