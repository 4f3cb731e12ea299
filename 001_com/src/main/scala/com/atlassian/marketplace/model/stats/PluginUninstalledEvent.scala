/*
 * Reports that a client uninstalled one plugin, with the shared audit fields; it is logged under
 * the type key uninstall.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

import scala.language.existentials

case class PluginUninstalledEvent(
  clientContext: Option[ClientContext],
  time: Date,
  ipAddr: String,
  appKey: Option[String],
  appBuildNumber: Option[Application.BuildNumber],
  plugin: PluginRef
) extends PluginAuditEvent
