/*
 * Immutable summary of one plugin version: links, build number, status and release details.
 */
package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.http._
import com.atlassian.marketplace.model._
import Plugin._
import java.util.Date

/**
 * Only summary and releasedBy may be absent; releaseDate is not an Option.
 */
sealed case class PluginVersionSummaryRep(
    links: Links,
    buildNumber: BuildNumber,
    version: String,
    status: String,
    stable: Boolean,
    summary: Option[String],
    releaseDate: Date,
    releasedBy: Option[String]
  ) extends Representation
