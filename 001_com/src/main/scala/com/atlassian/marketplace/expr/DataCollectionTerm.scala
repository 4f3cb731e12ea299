/*
 * Wraps a DataCollectionExpr[A] so it can travel as a PPExpr[A].
 */
package com.atlassian.marketplace.expr

case class DataCollectionTerm[A](t: DataCollectionExpr[A]) extends PPExpr[A]
