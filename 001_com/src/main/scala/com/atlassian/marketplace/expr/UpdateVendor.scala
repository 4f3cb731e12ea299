/*
 * Update instruction holding the original vendor, a transformation, and a continuation on the
 * updated vendor.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class UpdateVendor[A](o: Vendor, f: Vendor => Vendor, g: Vendor => A) extends VendorExpr[A]
