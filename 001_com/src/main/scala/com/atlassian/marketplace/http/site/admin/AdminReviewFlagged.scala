/*
 * Renders the admin page of flagged reviews: once the admin check yields an account, it loads
 * Akismet-flagged and user-flagged reviews, builds each review's representation for that account,
 * and renders both lists into one section placed in the page.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace._
import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.http.{SoyDataFormatter, toSoyData}
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory
import com.atlassian.marketplace.http.site.Renderer
import scalaz.Monad
import scalaz.std.option.some
import scalaz.std.stream._
import scalaz.syntax.monad._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}

object AdminReviewFlagged {

  def apply[M[+_]: Monad: Web: MAuth: MConfig: MPlugin: MUser: MVendor: Renderer]: M[String] = for {
    account <- asAdminOrRedirect[M]
    akr <- MPlugin.findAkismetFlaggedReviews[M]
    // sequence turns the per-review M computations into one M of the whole collection, so every
    // representation is built before the user-flagged reviews are loaded.
    akismetFlagged <- akr.map { tuple =>
      RepresentationFactory.reviewToRepresentor(tuple).representationM(some(account))
    }.sequence
    ufr <- MPlugin.findUserFlaggedReviews[M]
    // Same conversion for the user-flagged reviews, again with the admin account.
    userFlagged <- ufr.map { tuple =>
      RepresentationFactory.reviewToRepresentor(tuple).representationM(some(account))
    }.sequence
    section = Renderer.renderSection[M]("admin.flaggedReviews").apply(toSoyData(
      "akismetFlaggedReviews" -> akismetFlagged,
      "userFlaggedReviews" -> userFlagged)(SoyDataFormatter.DefaultSoyDataFormatter))
    page <- Renderer.renderPage[M]("admin/flag-reviews", "flaggedReviews" -> section)
  } yield page
}
