/*
 * Carries a single disabled flag with the shared audit fields; unlike most events it names no
 * plugin, so its log line has none.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

import scala.language.existentials

case class PluginRequestsEnablementEvent(
  clientContext: Option[ClientContext],
  time: Date,
  ipAddr: String,
  appKey: Option[String],
  appBuildNumber: Option[Application.BuildNumber],
  disabled: Boolean
) extends PluginAuditEvent
