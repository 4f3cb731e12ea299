/*
 * Reports a completed plugin request with a fulfilled flag and a count; the log writes both after
 * the plugin reference.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

import scala.language.existentials

case class PluginRequestCompletedEvent(
  clientContext: Option[ClientContext],
  time: Date,
  ipAddr: String,
  appKey: Option[String],
  appBuildNumber: Option[Application.BuildNumber],
  plugin: PluginRef,
  fulfilled: Boolean,
  count: Int
) extends PluginAuditEvent
