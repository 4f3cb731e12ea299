/*
 * Holds an application's key, name, introduction, order, status and plugin count, plus links.
 */
package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.model._

case class ApplicationSummaryRep(
  links: List[Link],
  key: String,
  name: String,
  introduction: String,
  order: Int,
  status: KeyValueRep[ApplicationStatus],
  pluginCount: Long
) extends Representation
