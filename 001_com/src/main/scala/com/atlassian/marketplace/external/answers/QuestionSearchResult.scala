/*
 * What findQuestions returns: paging metadata plus the page's question summaries.
 */
package com.atlassian.marketplace.external.answers

sealed case class QuestionSearchResult(
  meta: QuestionSearchResultMeta,
  results: List[QuestionSummary]
)
