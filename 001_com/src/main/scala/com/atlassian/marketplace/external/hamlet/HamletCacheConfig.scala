package com.atlassian.marketplace.external.hamlet

/**
 * Options for caching behavior in the HAML client.
 */
case class HamletCacheConfig(
  /** The maximum number of responses to keep in memory in the cache. */
  cacheMaxSize: Int = 100,
  /** The maximum age of a cached entry in minutes; exceeding this will result in a cache miss. */
  cacheMaxAgeMinutes: Int = 30
  )
