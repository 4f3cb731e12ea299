/*
 * Wraps a CountryExpr[A] so it can travel as a PPExpr[A].
 */
package com.atlassian.marketplace.expr

case class CountryTerm[A](t: CountryExpr[A]) extends PPExpr[A]
