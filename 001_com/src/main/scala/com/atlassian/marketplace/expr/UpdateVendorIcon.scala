package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

/**
 * The logo field sets the icon; vendorIconUpdated expects None to leave no icon.
 */
case class UpdateVendorIcon[A](v: Vendor, logo: Option[Image], f: Option[Vendor] => A) extends VendorExpr[A]
