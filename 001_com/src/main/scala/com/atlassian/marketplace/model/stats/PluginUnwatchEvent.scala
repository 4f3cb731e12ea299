/*
 * Reports one user unwatching a plugin; the log writes the user id through its Show instance under
 * the key unwatch.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

import scala.language.existentials

case class PluginUnwatchEvent(
  clientContext: Option[ClientContext],
  time: Date,
  ipAddr: String,
  appKey: Option[String],
  appBuildNumber: Option[Application.BuildNumber],
  plugin: PluginRef,
  userId: User.Id
) extends PluginAuditEvent
