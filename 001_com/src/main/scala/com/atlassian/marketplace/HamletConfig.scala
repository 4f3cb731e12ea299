/*
 * Combines the hams ServiceConfig with a HamletCacheConfig for Hamlet settings.
 */
package com.atlassian.marketplace

import com.atlassian.marketplace.external._
import com.atlassian.marketplace.external.hamlet.HamletCacheConfig

case class HamletConfig(hams: ServiceConfig, cache: HamletCacheConfig)
