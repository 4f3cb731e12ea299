/*
 * Lookup operation passing a Stream of PluginReviewEvent values to continuation f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats.PluginReviewEvent

case class FindAllPluginReview[A](f: Stream[PluginReviewEvent] => A) extends DataCollectionExpr[A]
