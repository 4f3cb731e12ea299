/*
 * Describes a request to update the given HamsVendor, whose continuation receives an optional
 * ServiceError.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.external._
import com.atlassian.marketplace.external.hamlet._

case class UpdateHamsVendor[A](v: HamsVendor, f: Option[ServiceError] => A) extends HamletExpr[A]
