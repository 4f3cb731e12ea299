/*
 * Instruction that finds vendors for a user id, continuing with them as a stream.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class FindVendorsForUserId[A](uid: Long, f: Stream[Vendor] => A) extends VendorExpr[A]
