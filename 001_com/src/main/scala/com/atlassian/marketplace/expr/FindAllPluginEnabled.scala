/*
 * Lookup operation passing a Stream of PluginEnabledEvent values to continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.PluginEnabledEvent

case class FindAllPluginEnabled[A](f: Stream[PluginEnabledEvent] => A) extends DataCollectionExpr[A]
