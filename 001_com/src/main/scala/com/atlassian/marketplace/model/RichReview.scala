/*
 * Pairs a Review with a boxed java.lang.Long pluginId.
 */
package com.atlassian.marketplace.model

case class RichReview(pluginId: java.lang.Long, review: Review)
