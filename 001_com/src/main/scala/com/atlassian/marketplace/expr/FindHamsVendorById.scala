/*
 * Describes a lookup of HamsVendor by numeric id, whose continuation receives either a
 * ServiceError or an optional vendor.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.external._
import com.atlassian.marketplace.external.hamlet._
import scalaz.Validation

case class FindHamsVendorById[A](id: Long, f: Validation[ServiceError, Option[HamsVendor]] => A) extends HamletExpr[A]
