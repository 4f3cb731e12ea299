package com.atlassian.marketplace.model

/**
 * A rejected plugin version, with an optional reason for the rejection.
 */
case class Rejection(pluginVersion: PluginVersion, reason: Option[String])
