package com.atlassian.marketplace.model

/**
 * reason is optional, so consumers must handle a rejection whose reason is None.
 */
sealed case class PluginRejected(reason: Option[String]) extends PluginApproval
