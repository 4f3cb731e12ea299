/*
 * Reports what followed installing one plugin; dialog is optional, and the log writes an absent
 * value as false.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

import scala.language.existentials

case class PostInstallEvent(
  clientContext: Option[ClientContext],
  time: Date,
  ipAddr: String,
  appKey: Option[String],
  appBuildNumber: Option[Application.BuildNumber],
  plugin: PluginRef,
  dialog: Option[Boolean]
) extends PluginAuditEvent
