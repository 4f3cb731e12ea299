/*
 * Returned by SpamHausClient when the blocklist name fails to resolve with UnknownHostException.
 */
package com.atlassian.marketplace.model.spamhaus

import scalaz._
import Scalaz._

case object NoHit extends SpamHausReturnCode
