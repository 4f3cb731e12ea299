/*
 * Delete instruction carrying the vendor and the already-built next step, which needs no result.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class DeleteVendor[A](v: Vendor, a: A) extends VendorExpr[A]
