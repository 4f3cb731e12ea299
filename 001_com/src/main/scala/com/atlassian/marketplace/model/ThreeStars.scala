package com.atlassian.marketplace.model

/**
 * A case object, so there is exactly one instance and equality is by reference.
 */
case object ThreeStars extends Stars
