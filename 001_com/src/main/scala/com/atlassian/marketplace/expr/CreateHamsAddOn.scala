/*
 * Describes a request to create the given HamsAddOn, whose continuation receives an optional
 * ServiceError.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.external._
import com.atlassian.marketplace.external.hamlet._

case class CreateHamsAddOn[A](addOn: HamsAddOn, f: Option[ServiceError] => A) extends HamletExpr[A]
