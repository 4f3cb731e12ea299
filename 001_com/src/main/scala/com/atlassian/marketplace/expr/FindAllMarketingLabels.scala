/*
 * Find-all step, where f receives the labels found as a Stream.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

case class FindAllMarketingLabels[A](f: Stream[MarketingLabel] => A) extends MarketingLabelExpr[A]
