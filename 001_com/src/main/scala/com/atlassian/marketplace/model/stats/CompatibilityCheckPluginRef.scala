/*
 * Pairs a plugin with its result inside a compatibility check event.
 */
package com.atlassian.marketplace.model.stats

import scalaz._
import Scalaz._

import scala.language.existentials

case class CompatibilityCheckPluginRef(
  plugin: PluginRef,
  compatibility: CompatibilityCheckResult
)
