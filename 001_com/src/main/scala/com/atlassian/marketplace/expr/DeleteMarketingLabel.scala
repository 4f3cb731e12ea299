/*
 * Delete step for key k, carrying a as the next value.
 */
package com.atlassian.marketplace.expr

case class DeleteMarketingLabel[A](k: String, a: A) extends MarketingLabelExpr[A]
