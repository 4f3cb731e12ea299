/*
 * Type class for checking a comment for spam: checkComment returns a Kleisli that needs a context
 * C to run in IO.
 */
package com.atlassian.marketplace.external.akismet

import com.atlassian.marketplace._
import com.atlassian.marketplace.external._
import _root_.scalaz._
import Scalaz._
import scalaz.effect.IO

trait Akismet[C] {
  def checkComment(ip: String, agent: String, referrer: String, location: Option[AbsoluteURI], commenter: Commenter,
      content: String): Kleisli[IO, C, Validation[ServiceError, Boolean]]
}

object Akismet {
  /**
   * Summons the implicit instance for C.
   */
  def apply[C: Akismet]: Akismet[C] = implicitly[Akismet[C]]
}
