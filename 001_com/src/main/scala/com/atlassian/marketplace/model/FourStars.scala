package com.atlassian.marketplace.model

/**
 * A single shared instance that compares equal only to itself.
 */
case object FourStars extends Stars
