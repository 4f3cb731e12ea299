/*
 * Criteria for findQuestions. All fields have defaults, so an empty call sets no query, tags,
 * paging or sort.
 */
package com.atlassian.marketplace.external.answers

sealed case class QuestionSearchParams(
  query: Option[String] = None,
  tags: List[String] = Nil,
  offset: Option[Int] = None,
  limit: Option[Int] = None,
  sort: Option[String] = None,
  reverse: Boolean = false
)
