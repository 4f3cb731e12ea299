/*
 * Holds an optional prefix, page bounds and a continuation that receives the result cursor.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._

case class FindPopularSearches[A](p: Option[String], b: QueryBounds, f: Cursor[SearchStat] => A) extends SearchHistoryExpr[A]
