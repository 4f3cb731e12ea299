/*
 * TryButton is one of the marketplace button types; its Show renders it as TRY.
 */
package com.atlassian.marketplace.model.stats

import scalaz._
import Scalaz._

import scala.language.existentials

case object TryButton extends MarketplaceButtonType
