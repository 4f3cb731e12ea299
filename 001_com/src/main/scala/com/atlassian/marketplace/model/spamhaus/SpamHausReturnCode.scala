package com.atlassian.marketplace.model.spamhaus

import scalaz._
import Scalaz._

/**
 * This is an enumeration of the return codes according to the
 * Zen DNSBL service in which the SpamHaus DNSBL service argregates
 * - more information about these codes can be found here:
 * http://www.spamhaus.org/zen/
 *
 */

object SpamHausReturnCode {
  /**
   * Uses universal equality, so UnknownDataHit values are equal exactly when their addr strings
   * match.
   */
  implicit val SpamHausReturnCodeEqual: Equal[SpamHausReturnCode] = Equal.equalA
}

@com.novus.salat.annotations.raw.Salat
abstract class SpamHausReturnCode
