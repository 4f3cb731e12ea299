/*
 * Wraps a ScheduledJobExpr[A] so it can travel as a PPExpr[A].
 */
package com.atlassian.marketplace.expr

case class ScheduledJobTerm[A](t: ScheduledJobExpr[A]) extends PPExpr[A]
