/*
 * Lookup operation passing a Stream of UpdateEvent values to continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.UpdateEvent

case class FindAllUpdates[A](f: Stream[UpdateEvent] => A) extends DataCollectionExpr[A]
