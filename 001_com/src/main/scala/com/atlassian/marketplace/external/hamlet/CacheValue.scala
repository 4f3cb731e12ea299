/*
 * Gives every cached entry a storage time, which the staleness check compares against now.
 */
package com.atlassian.marketplace.external.hamlet

import org.joda.time.DateTime

trait CacheValue {
  val time: DateTime
}
