/*
 * The UPGRADABLE result of a plugin compatibility check.
 */
package com.atlassian.marketplace.model.stats

import scalaz._
import Scalaz._

import scala.language.existentials

case object Upgradable extends CompatibilityCheckResult
