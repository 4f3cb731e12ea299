/*
 * Vendor query instruction with optional bounds, continuing through a function of the resulting
 * vendor cursor.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class FindAllVendors[A](q: VendorQuery, b: Option[QueryBounds], f: Cursor[Vendor] => A) extends VendorExpr[A]
