/*
 * Holds a cached product response together with the time it was stored.
 */
package com.atlassian.marketplace.external.hamlet

import org.joda.time.DateTime

case class ProductCacheValue(time: DateTime, value: HamsProduct) extends CacheValue
