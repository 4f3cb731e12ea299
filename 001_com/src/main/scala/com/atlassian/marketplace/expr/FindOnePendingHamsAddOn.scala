/*
 * Lookup by Left Long or Right String; f receives the optional match.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

case class FindOnePendingHamsAddOn[A](e: Either[Long, String], f: Option[PendingHamsAddOn] => A) extends PendingHamsAddOnExpr[A]
