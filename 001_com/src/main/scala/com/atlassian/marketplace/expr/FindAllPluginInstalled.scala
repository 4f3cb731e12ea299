/*
 * Lookup operation passing a Stream of PluginInstalledEvent values to continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.PluginInstalledEvent

case class FindAllPluginInstalled[A](f: Stream[PluginInstalledEvent] => A) extends DataCollectionExpr[A]
