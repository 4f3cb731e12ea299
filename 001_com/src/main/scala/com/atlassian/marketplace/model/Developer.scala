package com.atlassian.marketplace.model

/**
 * A case object, so there is exactly one Developer role value.
 */
case object Developer extends ContributorRole
