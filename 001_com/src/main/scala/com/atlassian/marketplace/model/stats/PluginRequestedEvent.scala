/*
 * Reports a request for one plugin, with a newRequest flag that the log writes under the type key
 * requested.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

import scala.language.existentials

case class PluginRequestedEvent(
  clientContext: Option[ClientContext],
  time: Date,
  ipAddr: String,
  appKey: Option[String],
  appBuildNumber: Option[Application.BuildNumber],
  plugin: PluginRef,
  newRequest: Boolean
) extends PluginAuditEvent
