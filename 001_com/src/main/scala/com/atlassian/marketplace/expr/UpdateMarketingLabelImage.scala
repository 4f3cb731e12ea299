/*
 * Image update that sets image i on label m, where f receives the Option result.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

case class UpdateMarketingLabelImage[A](m: MarketingLabel, i: Option[Image],
  f: Option[MarketingLabel] => A) extends MarketingLabelExpr[A]
