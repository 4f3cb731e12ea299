/*
 * Returned by SpamHausClient when the blocklist name resolves to 127.0.0.3.
 */
package com.atlassian.marketplace.model.spamhaus

import scalaz._
import Scalaz._

case object SblCssDataHit extends SpamHausReturnCode
