/*
 * Builds search records stamped with the current time.
 */
package com.atlassian.marketplace.model

import java.util.Date
import com.atlassian.marketplace.search.SearchParams

/**
 * Records a single search query.
 */
case class SearchRequest(query: String, ipAddr: String, date: Date)

object SearchRequest {
  /**
   * Missing text becomes an empty query, and present text is trimmed, so "  foo " is recorded as
   * "foo".
   */
  def fromSearchParams(sp: SearchParams, ipAddr: String): SearchRequest =
    SearchRequest(sp.text.map(_.trim).getOrElse(""), ipAddr, new Date)
}
