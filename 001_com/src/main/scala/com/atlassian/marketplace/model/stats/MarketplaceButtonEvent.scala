/*
 * Records a press of a marketplace button for one plugin, carrying the shared audit fields plus
 * which button was pressed.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

import scala.language.existentials

case class MarketplaceButtonEvent(
  clientContext: Option[ClientContext],
  time: Date,
  ipAddr: String,
  appKey: Option[String],
  appBuildNumber: Option[Application.BuildNumber],
  plugin: PluginRef,
  button: MarketplaceButtonType
) extends PluginAuditEvent
