/*
 * Wraps a HamletExpr[A] so it can travel as a PPExpr[A].
 */
package com.atlassian.marketplace.expr

case class HamletTerm[A](t: HamletExpr[A]) extends PPExpr[A]
