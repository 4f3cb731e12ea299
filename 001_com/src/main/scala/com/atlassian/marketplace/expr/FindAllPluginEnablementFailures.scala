/*
 * Lookup operation passing a Stream of PluginEnablementFailureEvent values to its continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.PluginEnablementFailureEvent

case class FindAllPluginEnablementFailures[A](f: Stream[PluginEnablementFailureEvent] => A) extends DataCollectionExpr[A]
