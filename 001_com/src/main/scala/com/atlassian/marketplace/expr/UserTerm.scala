/*
 * Wraps a UserExpr[A] so it can travel as a PPExpr[A].
 */
package com.atlassian.marketplace.expr

case class UserTerm[A](t: UserExpr[A]) extends PPExpr[A]
