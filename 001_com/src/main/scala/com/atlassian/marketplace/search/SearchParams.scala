/*
 * Holds the filters and paging for a plugin search; every field has a default, so SearchParams()
 * applies no filter, allows unstable versions, and uses offset 0 with max 10.
 */
package com.atlassian.marketplace.search

import org.joda.time.DateTime

case class SearchParams(
  text: Option[String] = None,
  application: Option[String] = None,
  applicationBuildNumber: Option[Long] = None,
  category: Option[String] = None,
  pluginSystemVersion: Option[String] = None,
  supportType: Option[String] = None,
  license: Option[String] = None,
  stableVersionsOnly: Boolean = false,
  createdBefore: Option[DateTime] = None,
  createdAfter: Option[DateTime] = None,
  minDownloadsCount: Option[Int] = None,
  minimumStars: Option[Int] = None,
  cost: Option[String] = None,
  offset: Int = 0,
  max: Int = 10
)
