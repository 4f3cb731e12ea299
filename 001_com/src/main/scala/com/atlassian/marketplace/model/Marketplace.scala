package com.atlassian.marketplace.model

/**
 * A singleton, so equality and pattern matches always refer to this one instance.
 */
case object Marketplace extends MarketplaceType
