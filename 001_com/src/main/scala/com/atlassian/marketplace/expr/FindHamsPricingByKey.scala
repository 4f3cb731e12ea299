/*
 * Describes a lookup of HamsPricing by key, whose continuation receives either a ServiceError or
 * an optional pricing.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.external._
import com.atlassian.marketplace.external.hamlet._
import scalaz.Validation

case class FindHamsPricingByKey[A](key: String, f: Validation[ServiceError, Option[HamsPricing]] => A) extends HamletExpr[A]
