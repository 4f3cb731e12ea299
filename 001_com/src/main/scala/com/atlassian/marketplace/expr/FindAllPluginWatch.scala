/*
 * Lookup operation passing a Stream of PluginWatchEvent values to continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.PluginWatchEvent

case class FindAllPluginWatch[A](f: Stream[PluginWatchEvent] => A) extends DataCollectionExpr[A]
