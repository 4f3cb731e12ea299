package com.atlassian.marketplace.auth.crowd

import com.atlassian.marketplace.AbsoluteURI

/**
 * Atlassian Crowd configuration.
 */
case class CrowdConfig(baseUri: AbsoluteURI, application: String, password: String)
