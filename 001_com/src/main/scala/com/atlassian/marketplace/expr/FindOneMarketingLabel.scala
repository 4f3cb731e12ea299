/*
 * Find-one step by Long id (Left) or String key (Right), where f receives the Option result.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

case class FindOneMarketingLabel[A](v: Either[Long, String], f: Option[MarketingLabel] => A)
  extends MarketingLabelExpr[A]
