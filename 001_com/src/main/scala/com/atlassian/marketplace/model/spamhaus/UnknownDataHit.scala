/*
 * Carries the resolved address when it matches none of the listed 127.0.0.x replies.
 */
package com.atlassian.marketplace.model.spamhaus

import scalaz._
import Scalaz._

case class UnknownDataHit(addr: String) extends SpamHausReturnCode
