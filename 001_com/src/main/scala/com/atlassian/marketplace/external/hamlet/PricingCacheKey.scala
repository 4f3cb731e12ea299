/*
 * Keys pricing entries by product key and the all flag, caching each variant separately.
 */
package com.atlassian.marketplace.external.hamlet

case class PricingCacheKey(key: String, all: Boolean)
