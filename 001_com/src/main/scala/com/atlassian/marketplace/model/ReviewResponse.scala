/*
 * A review's reply text and whether it is public, with a Show instance that reuses toString.
 */
package com.atlassian.marketplace.model

import scalaz._
import Scalaz._

sealed case class ReviewResponse(response: String, isPublic: Boolean) {
  override lazy val toString = "ReviewResponse(response = %s, isPublic = %s)".format(response, isPublic.shows)
}

object ReviewResponse {
  implicit lazy val ReviewResponseShow = Show.showFromToString[ReviewResponse]
}
