/*
 * Instruction that adds a user to a vendor and continues with the optional vendor result.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class AddVendorContact[A](v: Vendor, c: User, f: Option[Vendor] => A) extends VendorExpr[A]
