/*
 * Wraps a PluginExpr[A] so it can travel as a PPExpr[A].
 */
package com.atlassian.marketplace.expr

case class PluginTerm[A](t: PluginExpr[A]) extends PPExpr[A]
