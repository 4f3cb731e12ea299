/*
 * Instruction that sets or clears a vendor's logo, continuing with the optional updated vendor.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class UpdateVendorLogo[A](v: Vendor, logo: Option[Image], f: Option[Vendor] => A) extends VendorExpr[A]
