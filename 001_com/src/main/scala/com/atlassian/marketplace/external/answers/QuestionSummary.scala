/*
 * One found question: link, title, author, tags, added date, and optional score, answer and view
 * counts.
 */
package com.atlassian.marketplace.external.answers

import java.util.Date

sealed case class QuestionSummary(
  url: String,
  title: String,
  author: String,
  score: Option[Int],
  answers: Option[Int],
  views: Option[Int],
  tags: List[String],
  added_at: Date
)
