/*
 * Lookup operation passing a Stream of PluginRequestedEvent values to continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.PluginRequestedEvent

case class FindAllPluginRequests[A](f: Stream[PluginRequestedEvent] => A) extends DataCollectionExpr[A]
