package com.atlassian.marketplace.model.spamhaus

import scalaz._
import Scalaz._
import effect.IO

/**
 * This class allows us to look up an IP Address in the SpamHaus
 * DNSBL service - for more information check out:
 * <code>http://www.spamhaus.org/</code>
 *
 * @tparam C - corresponds to the context in which this implementation
 *             is to be run.
 */
trait SpamHaus[C] {

  /**
   * This method calls out to the SpamHaus DNSBL service to attempt to
   * query the ipAddr
   *
   * @param ipAddr - the IP Address to check
   * @return - Kleisli[IO, C, Option[SpamHausReturnCode]] the result in the context of a Kleisli arrow that
   *         can either be a None if the lookup failed
   *         or a Some[SpamHausReturnCode] holding the code returned
   *         by spamhaus - see SpamHausReturnCode for more details.
   */
  def queryBlockList(ipAddr: String): Kleisli[IO, C, Option[SpamHausReturnCode]]
}

/**
 * Summons the implicit instance for C, so callers can write SpamHaus[C].queryBlockList(ip).
 * Compilation fails when no implicit SpamHaus[C] is in scope.
 */
object SpamHaus {
  def apply[C: SpamHaus]: SpamHaus[C] = implicitly[SpamHaus[C]]
}
