/*
 * Instruction applying f to add-on o; g continues with the updated add-on.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

case class UpdatePendingHamsAddOn[A](o: PendingHamsAddOn, f: PendingHamsAddOn => PendingHamsAddOn, g: PendingHamsAddOn => A) extends PendingHamsAddOnExpr[A]
