/*
 * Operation that records event e, with a as the program step that follows.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.PluginAuditEvent

case class RecordAuditEvent[A](e: PluginAuditEvent, a: A) extends DataCollectionExpr[A]
