/*
 * Holds an application's fields, together with its version summaries and category names.
 */
package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.model._

/**
 * Carries the same fields as ApplicationSummaryRep, plus versions and categories.
 */
case class ApplicationRep(
  links: List[Link],
  key: String,
  name: String,
  introduction: String,
  order: Int,
  status: KeyValueRep[ApplicationStatus],
  pluginCount: Long,
  versions: Iterable[ApplicationVersionSummaryRep],
  categories: Iterable[String]
) extends Representation
