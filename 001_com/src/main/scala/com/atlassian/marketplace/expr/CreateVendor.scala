/*
 * Instruction that creates a vendor from a Long-to-Vendor function, then continues with the
 * created vendor.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class CreateVendor[A](f: Long => Vendor, g: Vendor => A) extends VendorExpr[A]
