/*
 * Describes one application version by its links, build number, version string, release date and
 * status.
 */
package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.model._

import java.util.Date

case class ApplicationVersionSummaryRep(
  links: List[Link],
  buildNumber: java.lang.Long,
  version: String,
  releaseDate: Date,
  status: KeyValueRep[ApplicationVersionStatus]
) extends Representation
