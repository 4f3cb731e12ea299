/*
 * Reports an update covering a list of plugins; the log writes one line for each plugin and
 * nothing for an empty list.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

import scala.language.existentials

case class UpdateEvent(
  clientContext: Option[ClientContext],
  time: Date,
  ipAddr: String,
  appKey: Option[String],
  appBuildNumber: Option[Application.BuildNumber],
  plugins: List[PluginRef]
) extends PluginAuditEvent
