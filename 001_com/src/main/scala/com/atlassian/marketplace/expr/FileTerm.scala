/*
 * Wraps a FileExpr[A] so it can travel as a PPExpr[A].
 */
package com.atlassian.marketplace.expr

case class FileTerm[A](t: FileExpr[A]) extends PPExpr[A]
