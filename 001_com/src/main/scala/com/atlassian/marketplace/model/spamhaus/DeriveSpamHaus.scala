/*
 * Lifts a SpamHaus lookup for context A to a context B. Each query first maps the B context
 * through derive, then runs A's Kleisli on the result.
 */
package com.atlassian.marketplace.model.spamhaus

import scalaz._
import Scalaz._
import effect.IO

trait DeriveSpamHaus[B, A] extends SpamHaus[B] {
  def A: SpamHaus[A]
  def derive: B ⇒ A

  def queryBlockList(ipAddr: String): Kleisli[IO, B, Option[SpamHausReturnCode]] =
    Kleisli[IO, B, Option[SpamHausReturnCode]] {
      (b: B) ⇒ A.queryBlockList(ipAddr).run(derive(b))
    }
}

object DeriveSpamHaus {
  def apply[A, B](f: B ⇒ A)(implicit haus: SpamHaus[A]): SpamHaus[B] =
    new DeriveSpamHaus[B, A] {
      val A = haus
      val derive = f
    }
}
