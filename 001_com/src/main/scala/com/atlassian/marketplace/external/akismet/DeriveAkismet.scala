/*
 * Builds an Akismet instance for a context B from one for A plus a function B => A, so code
 * holding a larger context can reuse the A implementation.
 */
package com.atlassian.marketplace.external.akismet

import com.atlassian.marketplace._
import com.atlassian.marketplace.external._
import _root_.scalaz._
import Scalaz._
import scalaz.effect.IO

trait DeriveAkismet[B, A] extends Akismet[B] {
  def A: Akismet[A]
  def derive: B => A

  def checkComment(ip: String, agent: String, referrer: String, location: Option[AbsoluteURI], commenter: Commenter,
      content: String): Kleisli[IO, B, Validation[ServiceError, Boolean]] =
    // Runs A's Kleisli on derive(b), mapping the context before each call.
    Kleisli[IO, B, Validation[ServiceError, Boolean]](b => A.checkComment(ip, agent, referrer, location, commenter, content) run derive(b))
}

object DeriveAkismet {
  def apply[A, B](f: B => A)(implicit A0: Akismet[A]): Akismet[B] =
    new DeriveAkismet[B, A] {
      val A = A0
      val derive = f
    }
}
