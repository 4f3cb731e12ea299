/*
 * Lookup instruction by numeric id, continuing with the vendor if one is found.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class FindOneVendor[A](vid: Long, f: Option[Vendor] => A) extends VendorExpr[A]
