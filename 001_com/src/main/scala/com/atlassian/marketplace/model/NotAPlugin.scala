package com.atlassian.marketplace.model

/**
 * As a case object there is one shared instance, so equality goes by identity.
 */
case object NotAPlugin extends PluginSystemVersion
