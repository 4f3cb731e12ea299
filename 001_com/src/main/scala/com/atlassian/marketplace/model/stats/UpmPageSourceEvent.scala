/*
 * Carries an optional source and URL with the shared audit fields; the log names no plugin and
 * writes either value as an empty string when it is absent.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

import scala.language.existentials

case class UpmPageSourceEvent(
  clientContext: Option[ClientContext],
  time: Date,
  ipAddr: String,
  appKey: Option[String],
  appBuildNumber: Option[Application.BuildNumber],
  source: Option[String],
  url: Option[String]
) extends PluginAuditEvent
