/*
 * Binds the Answers typeclass to a context holding an AnswersClient built from AnswersConfig.
 * withAtlassianAnswersContext builds that context inside IO and passes it to the caller's action.
 */
package com.atlassian.marketplace.external.answers

import com.atlassian.marketplace.external._
import scalaz.effect.IO

case class AtlassianAnswersContext(
  val client: AnswersClient
) extends ServiceContext[AnswersClient] {
  def serviceName: String = "AtlassianAnswers"
}

object AtlassianAnswersContext {
  import com.atlassian.marketplace.AnswersConfig

  def init(config: AnswersConfig): IO[AtlassianAnswersContext] =
    IO(new AtlassianAnswersContext(new AnswersClient(config)))

  def withAtlassianAnswersContext[A](config: AnswersConfig)(f: AtlassianAnswersContext => IO[A]): IO[A] =
    init(config) flatMap f

  /**
   * Implicit instance, so AtlassianAnswers[AtlassianAnswersContext] resolves. findQuestions hands
   * the search to the client through wrapClient, with a call label that is formatted only when
   * invoked.
   */
  implicit val AtlassianAnswersImpl: AtlassianAnswers[AtlassianAnswersContext] =
    new AtlassianAnswers[AtlassianAnswersContext] with ServiceWrapper[AtlassianAnswersContext, AnswersClient] {
      def findQuestions(params: QuestionSearchParams) =
        wrapClient(_.findQuestions(params), () => "findQuestions(%s)".format(params))
    }
}
