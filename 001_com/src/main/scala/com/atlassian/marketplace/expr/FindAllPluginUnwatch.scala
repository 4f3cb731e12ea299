/*
 * Lookup operation passing a Stream of PluginUnwatchEvent values to continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.PluginUnwatchEvent

case class FindAllPluginUnwatch[A](f: Stream[PluginUnwatchEvent] => A) extends DataCollectionExpr[A]
