/*
 * Lookup operation passing a Stream of PostUpdateEvent values to continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.PostUpdateEvent

case class FindAllPostUpdates[A](f: Stream[PostUpdateEvent] => A) extends DataCollectionExpr[A]
