/*
 * Immutable records for questions and a list of them paired with one answers link.
 */
package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.http._
import java.util.Date

/**
 * Score, answer and view counts are optional and may be absent.
 */
sealed case class QuestionRep(
    url: String,
    title: String,
    author: String,
    score: Option[Int],
    answers: Option[Int],
    views: Option[Int],
    tags: List[String],
    added_at: Date
) extends Representation

sealed case class QuestionsCollectionRep(
    questions: List[QuestionRep],
    answersUrl: String
) extends Representation
