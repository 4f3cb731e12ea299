/*
 * Lookup operation passing a Stream of UpmPageSourceEvent values to continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.UpmPageSourceEvent

case class FindAllUpmPageSources[A](f: Stream[UpmPageSourceEvent] => A) extends DataCollectionExpr[A]
