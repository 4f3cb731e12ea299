/*
 * Create step: f builds a label from a Long, and g receives the stored label.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

case class CreateMarketingLabel[A](f: Long => MarketingLabel, g: MarketingLabel => A)
  extends MarketingLabelExpr[A]
