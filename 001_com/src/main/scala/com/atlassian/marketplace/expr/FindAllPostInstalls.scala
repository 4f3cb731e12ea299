/*
 * Lookup operation passing a Stream of PostInstallEvent values to continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.PostInstallEvent

case class FindAllPostInstalls[A](f: Stream[PostInstallEvent] => A) extends DataCollectionExpr[A]
