/*
 * Wraps an AkismetClient in a ServiceContext named Akismet and supplies the implicit Akismet
 * instance for that context. init builds the context inside IO, withAkismetContext hands it to a
 * callback, and the instance routes each checkComment call through wrapClient.
 */
package com.atlassian.marketplace.external.akismet

import com.atlassian.marketplace._
import com.atlassian.marketplace.external._
import _root_.scalaz._
import Scalaz._
import scalaz.effect.IO

case class AkismetContext(client: AkismetClient) extends ServiceContext[AkismetClient] {
  def serviceName = "Akismet"
}

object AkismetContext {
  def init(config: AkismetConfig, baseUri: Option[AbsoluteURI]): IO[AkismetContext] =
    IO(AkismetContext(AkismetClient(config, baseUri)))

  def withAkismetContext[A](config: AkismetConfig, baseUri: Option[AbsoluteURI])(f: AkismetContext => IO[A]): IO[A] =
    init(config, baseUri) flatMap f

  implicit val AkismetImpl: Akismet[AkismetContext] = new Akismet[AkismetContext] with ServiceWrapper[AkismetContext, AkismetClient] {
    def checkComment(ip: String, agent: String, referrer: String, location: Option[AbsoluteURI], commenter: Commenter,
        content: String): Kleisli[IO, AkismetContext, Validation[ServiceError, Boolean]] =
      // The formatted string goes to wrapClient along with the call and lists each argument by its
      // Show; a missing location prints as empty.
      wrapClient(_.checkComment(ip, agent, referrer, location, commenter, content))(
          "checkComment(%s,%s, %s, %s, %s, %s)".format(ip.shows, agent.shows, referrer.shows,
              location.map(_.shows).getOrElse(""), commenter.shows, content.shows))
  }
}
