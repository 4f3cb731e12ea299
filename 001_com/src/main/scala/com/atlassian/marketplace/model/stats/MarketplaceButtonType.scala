/*
 * Defines the marketplace button type, marked for Salat, with a Show that maps its four case
 * objects to BUY, TRY, UPGRADE and RENEW.
 */
package com.atlassian.marketplace.model.stats

import com.atlassian.marketplace.shows

import scalaz._
import Scalaz._

import scala.language.existentials

@com.novus.salat.annotations.raw.Salat
abstract class MarketplaceButtonType

object MarketplaceButtonType {
  implicit val MarketplaceButtonTypeShow: Show[MarketplaceButtonType] = shows[MarketplaceButtonType] {
    case BuyButton  => "BUY"
    case TryButton => "TRY"
    case UpgradeButton => "UPGRADE"
    case RenewButton => "RENEW"
  }
}
