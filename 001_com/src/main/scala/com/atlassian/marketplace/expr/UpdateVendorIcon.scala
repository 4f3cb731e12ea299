package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

/**
 * vendorIconUpdated expects a None icon to leave no icon.
 */
case class UpdateVendorIcon[A](v: Vendor, icon: Option[Image], f: Option[Vendor] => A) extends VendorExpr[A]
