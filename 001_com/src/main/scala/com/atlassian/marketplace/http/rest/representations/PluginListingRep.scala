package com.atlassian.marketplace.http.rest.representations

/**
 * A JSON payload which represents bare minimum of info of a plugin.
 */
case class PluginListingRep(links: List[Link], pluginKey: String, name: String) extends Representation
