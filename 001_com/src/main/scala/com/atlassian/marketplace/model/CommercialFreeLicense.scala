package com.atlassian.marketplace.model

/**
 * Also carries no URI; its key differs from CommercialLicense's only by the suffix.
 */
case object CommercialFreeLicense extends License("commercial-free", None)
