/*
 * Lookup operation passing a Stream of PluginDisabledEvent values to continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.PluginDisabledEvent

case class FindAllPluginDisabled[A](f: Stream[PluginDisabledEvent] => A) extends DataCollectionExpr[A]
