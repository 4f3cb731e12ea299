/*
 * Lookup operation passing a Stream of PluginUninstalledEvent values to continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.PluginUninstalledEvent

case class FindAllPluginUninstalled[A](f: Stream[PluginUninstalledEvent] => A) extends DataCollectionExpr[A]
