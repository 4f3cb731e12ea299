package com.atlassian.marketplace.external.answers

import com.atlassian.marketplace.external._

/**
 * The instance for AtlassianAnswersContext is the implicit in that companion object.
 */
trait AtlassianAnswers[C] {
  /**
   * Run a question search.
   */
  def findQuestions(params: QuestionSearchParams): KIOServiceResult[C, QuestionSearchResult]
}

object AtlassianAnswers {
  /**
   * Summons the implicit instance, so callers can write AtlassianAnswers[C].findQuestions.
   */
  def apply[C : AtlassianAnswers]: AtlassianAnswers[C] =
    implicitly

  /**
   * Utility method for generating tags for marketplace entities.  E.g., if `pluginKey` is under 40 chars, it
   * returns `"addon-" + pluginKey`, but if the key is too long, it truncates it at 40 characters.
   */
  def createTag(pluginKey: String): String =
    "addon-" + pluginKey.slice(0, 40)
}
