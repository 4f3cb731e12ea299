package com.atlassian.marketplace.model

/**
 * Each rating is a singleton, so equality is identity.
 */
case object OneStar extends Stars
case object TwoStars extends Stars
