/*
 * Lookup operation passing a Stream of CompatibilityCheckEvent values to continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.CompatibilityCheckEvent

case class FindAllCompatibilityChecks[A](f: Stream[CompatibilityCheckEvent] => A) extends DataCollectionExpr[A]
