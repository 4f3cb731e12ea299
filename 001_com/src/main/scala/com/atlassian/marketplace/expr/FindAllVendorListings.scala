/*
 * Instruction that lists every vendor listing, continuing through a function of the returned
 * cursor.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class FindAllVendorListings[A](f: Cursor[VendorListing] => A) extends VendorExpr[A]
