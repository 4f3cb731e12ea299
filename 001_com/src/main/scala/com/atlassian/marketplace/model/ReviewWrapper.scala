/*
 * Pairs a RichReview value with a String _id.
 */
package com.atlassian.marketplace.model

case class ReviewWrapper(_id: String, value: RichReview)
