/*
 * Update step: f transforms label o, and g receives the updated label.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

case class UpdateMarketingLabel[A](o: MarketingLabel, f: MarketingLabel => MarketingLabel,
  g: MarketingLabel => A) extends MarketingLabelExpr[A]
