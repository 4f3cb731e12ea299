/*
 * Lifts an Answers instance for A to type B, given a function from B to A.
 */
package com.atlassian.marketplace.external.answers

import scalaz._

object DeriveAtlassianAnswers {
  def apply[A, B](f: B => A)(implicit A0: AtlassianAnswers[A]): AtlassianAnswers[B] =
    new DeriveAtlassianAnswers[B, A] {
      val A = A0
      val derive = f
    }
}

trait DeriveAtlassianAnswers[B, A] extends AtlassianAnswers[B] {
  implicit def A: AtlassianAnswers[A]
  def derive: B => A

  /**
   * Reads a B, converts it with derive, then runs A's search on the result.
   */
  def findQuestions(params: QuestionSearchParams) = Kleisli { (b: B) =>
    A.findQuestions(params).run(derive(b))
  }
}
