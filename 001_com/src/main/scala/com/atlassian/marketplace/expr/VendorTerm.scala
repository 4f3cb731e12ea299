/*
 * Wraps a VendorExpr[A] so it can travel as a PPExpr[A].
 */
package com.atlassian.marketplace.expr

case class VendorTerm[A](t: VendorExpr[A]) extends PPExpr[A]
