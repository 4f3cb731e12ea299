/*
 * Pairs a plugin key with a version string; PluginRef converts it implicitly, leaving both IDs
 * empty.
 */
package com.atlassian.marketplace.model.stats

import com.atlassian.marketplace.model._

case class PluginKeyVersion(pluginKey: String, version: String)
