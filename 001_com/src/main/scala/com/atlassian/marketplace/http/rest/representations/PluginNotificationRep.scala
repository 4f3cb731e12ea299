package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.http.Links

/**
 * Represents a single plugin and the current user's notification status for it.
 */
sealed case class PluginNotificationRep(
  links: Links,
  id: Long,
  watching: Boolean
) extends Representation
