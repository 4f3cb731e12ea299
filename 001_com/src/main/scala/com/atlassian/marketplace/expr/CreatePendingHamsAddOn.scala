/*
 * Instruction that builds an add-on from a Long, continuing with g.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

case class CreatePendingHamsAddOn[A](f: Long => PendingHamsAddOn, g: PendingHamsAddOn => A) extends PendingHamsAddOnExpr[A]
