/*
 * Lookup operation passing a Stream of MarketplaceButtonEvent values to continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.MarketplaceButtonEvent

case class FindAllMarketplaceButtons[A](f: Stream[MarketplaceButtonEvent] => A) extends DataCollectionExpr[A]
