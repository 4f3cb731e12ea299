/*
 * Lookup instruction by name string, continuing with an optional vendor result.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class FindVendorByName[A](n: String, f: Option[Vendor] => A) extends VendorExpr[A]
