/*
 * Holds a search request to store and the value that continues afterwards.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

case class RecordSearch[A](sr: SearchRequest, a: A) extends SearchHistoryExpr[A]
