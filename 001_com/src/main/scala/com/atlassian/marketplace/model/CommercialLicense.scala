package com.atlassian.marketplace.model

/**
 * Passes None for the URI, so users of this license must handle a missing link.
 */
case object CommercialLicense extends License("commercial", None)
