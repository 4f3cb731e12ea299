/*
 * Lookup operation passing a Stream of PluginRequestCompletedEvent values to its continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.PluginRequestCompletedEvent

case class FindAllPluginRequestsCompleted[A](f: Stream[PluginRequestCompletedEvent] => A) extends DataCollectionExpr[A]
