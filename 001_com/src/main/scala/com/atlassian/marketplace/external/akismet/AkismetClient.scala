/*
 * Posts a review's details as form fields to the 1.1 comment-check endpoint through a
 * ServiceClient built from config.akismet, and turns the reply into a Boolean verdict.
 */
package com.atlassian.marketplace.external.akismet

import com.atlassian.marketplace._
import com.atlassian.marketplace.gen
import com.atlassian.marketplace.external._
import _root_.scalaz._
import Scalaz._
import scalaz.effect.IO
import dispatch.classic._

protected[akismet] case class AkismetClient(config: AkismetConfig, baseUri: Option[AbsoluteURI])
{
  val service = new ServiceClient(config.akismet)

  def checkComment(ip: String, agent: String,
    referrer: String, location: Option[AbsoluteURI],
    commenter: Commenter, content: String): IO[Validation[ServiceError, Boolean]] =
  {
    // A missing baseUri or location is sent as an empty field, and comment_type is always review.
    def formParams = List(
      ("blog", baseUri.map(_.shows).getOrElse("")),
      ("user_ip", ip),
      ("user_agent", agent),
      ("referrer", referrer),
      ("permalink", location.map(_.shows).getOrElse("")),
      ("comment_type", "review"),
      ("comment_author", commenter.displayName),
      ("comment_author_email", commenter.email),
      ("comment_content", content)
    )

    // a missing or unparseable response counts as "not spam"
    val req = (service.request / "1.1" / "comment-check") <:< Map("User-Agent" -> "Atlassian Marketplace/%s | Akismet".format(gen.Properties.version)) << formParams POST;
    service.executeOptGet(req, (_.parseBoolean.toOption)) map { res =>
      // Only the success side is mapped, so Success(None) becomes Success(false) while a
      // ServiceError failure passes through unchanged.
      res.map(_.getOrElse(false))
    }
  }
}
