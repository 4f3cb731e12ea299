/*
 * Holds one compatibility check reported by a client: the shared audit fields, the build number
 * being checked against, and one result per plugin. The log writes one line for each plugin entry.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

import scala.language.existentials

case class CompatibilityCheckEvent(
  clientContext: Option[ClientContext],
  time: Date,
  ipAddr: String,
  appKey: Option[String],
  appBuildNumber: Option[Application.BuildNumber],
  upgradeToVersion: Application.BuildNumber,
  plugins: List[CompatibilityCheckPluginRef]
) extends PluginAuditEvent
