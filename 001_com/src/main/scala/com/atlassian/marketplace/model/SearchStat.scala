package com.atlassian.marketplace.model

import scalaz._, Scalaz._

/**
 * The number of times a query was used.
 */
case class SearchStat(query: String, count: Int)
