/*
 * Reports a plugin that failed to enable, with two flags, installation and marketplace, that the
 * log writes as true or false.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

import scala.language.existentials

case class PluginEnablementFailureEvent(
  clientContext: Option[ClientContext],
  time: Date,
  ipAddr: String,
  appKey: Option[String],
  appBuildNumber: Option[Application.BuildNumber],
  plugin: PluginRef,
  installation: Boolean,
  marketplace: Boolean
) extends PluginAuditEvent
