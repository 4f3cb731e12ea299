package com.atlassian.marketplace.model

/**
 * Role with no fields; pattern matches compare against this single instance.
 */
case object Contributr extends ContributorRole
