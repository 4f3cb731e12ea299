/*
 * Paging details for a search result: total, sort, direction, limit and offset.
 */
package com.atlassian.marketplace.external.answers

sealed case class QuestionSearchResultMeta(
  total: Int,
  sort: Option[String],
  reverse: Option[Boolean],
  limit: Int,
  offset: Int
)
