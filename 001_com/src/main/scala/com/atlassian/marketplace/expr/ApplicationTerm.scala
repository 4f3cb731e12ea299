/*
 * Wraps an ApplicationExpr[A] so it can travel as a PPExpr[A].
 */
package com.atlassian.marketplace.expr

case class ApplicationTerm[A](t: ApplicationExpr[A]) extends PPExpr[A]
