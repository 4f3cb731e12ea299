/*
 * Searches questions on an answers service, turning the optional search fields into query
 * parameters and decoding a 200 response into a QuestionSearchResult, all deferred in IO.
 */
package com.atlassian.marketplace.external.answers

import com.atlassian.marketplace.AnswersConfig
import scalaz._, Scalaz._
import scalaz.effect.IO
import java.text.SimpleDateFormat
import net.liftweb.json.DefaultFormats
import net.liftweb.json.JsonParser.parse
import com.atlassian.marketplace.external.{ServiceError, ServiceClient}

case class AnswersClient(config: AnswersConfig) {
  val service = new ServiceClient(config.answers)

  /**
   * The custom date pattern lets extract parse timestamps such as "2014-03-01 12:00:00".
   */
  implicit val formats: DefaultFormats = new DefaultFormats {
    override def dateFormatter: SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
  }

  def findQuestions(params: QuestionSearchParams): IO[Validation[ServiceError, QuestionSearchResult]] = {
    import params._

    // Absent options add no pair; "reverse" is sent only when sort is set.
    val queryParams = (
      (query map (("query", _))) ++
        (tags map (("tag", _))) ++
        (offset map (o => ("offset", o.toString))) ++
        (limit map (l => ("limit", l.toString))) ++
        (sort map (("sort", _))) ++
        (sort map (_ => ("reverse", reverse.shows)))
      )

    val r = service.request / "search" / "" <<? queryParams

    service.execute(r) {
      // Only status 200 is decoded here.
      case (200, body) => parse(body()).extract[QuestionSearchResult]
    }
  }
}
