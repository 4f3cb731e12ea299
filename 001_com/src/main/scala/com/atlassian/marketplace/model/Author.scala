package com.atlassian.marketplace.model

/**
 * A case object, so every Author reference is the same single value.
 */
case object Author extends ContributorRole
