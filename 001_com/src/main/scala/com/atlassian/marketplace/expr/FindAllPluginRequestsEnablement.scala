/*
 * Lookup operation passing a Stream of PluginRequestsEnablementEvent values to its continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.PluginRequestsEnablementEvent

case class FindAllPluginRequestsEnablement[A](f: Stream[PluginRequestsEnablementEvent] => A) extends DataCollectionExpr[A]
