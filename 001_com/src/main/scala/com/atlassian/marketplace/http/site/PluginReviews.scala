/*
 * Renders the reviews page for a plugin addressed by its key within the M monad. Mounted at the
 * path template under a URL-encoded key. It loads the plugin and its latest published version and
 * builds their representation for the current account. It renders the review form from the
 * account's own review and from the last request's parameters. Then it renders the review list and
 * summary, and places both sections in the page.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace._
import com.atlassian.marketplace.http.rest.representations._
import com.atlassian.marketplace.http.{MFlashMessage, SoyDataFormatter, Web, toSoyData, urlEncode}
import com.atlassian.marketplace.http.Web._

import scalaz.syntax.monad._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}
import scalaz.std.option._
import scalaz.Monad

object PluginReviews {

  /**
   * The pre-template version of the relative path for this handler.
   */
  val pathTemplate: String = "/plugins/:key/reviews"
    
  /**
   * Returns the actual relative path for this handler with the given addon key.
   */
  def url(key: String): String = pathTemplate.replace(":key", urlEncode(key))
  
  /**
   * The handler implementation.
   */
  def apply[M[+_]: Monad: Web: Renderer: MFlashMessage: MAuth: MApplication:
    MApplicationPlugins: MConfig: MDownloadTally: MPlugin: MUser: MVendor]: M[String] = {
    for {
      // A missing "key" parameter and an unknown key both give None. Sequence turns
      // Option[M[Option[plugin]]] into M[Option[Option[plugin]]], and join flattens it.
      p <- (Web.firstRqParam("key") >>= (key => key.map(MPlugin.findPluginByKey(_)).sequence.map(_.join))).orPass
      // Without a published version there is nothing to show, so this ends through orPass like a
      // missing plugin.
      v <- p.latestPublished.orPass
      acc <- MAuth.authAccount
      rep <- RepresentationFactory.pluginAndVersionToRepresentor((p, v)).representationM(acc)
      // Logged-out users, or users without a review, get None with no representation step;
      // sequence lifts Option[M[_]] to M[Option[_]].
      rev <- acc.flatMap(a => p.reviewBy(a.user)).
        map(r => RepresentationFactory.reviewToRepresentor((p, r)).representationM(acc)).
        sequence
      uri <- Web.rqURI
      formFields <- LastRequestParams.lastRqParams[M].map(LastRequestParams.createGenericFormFields)
      formData = toSoyData(
        "currentUrl" -> uri,
        "username" -> acc.map(_.user.username).getOrElse(""),
        "userReview" -> rev,
        "plugin" -> rep,
        "formFields" -> formFields
      )(SoyDataFormatter.DefaultSoyDataFormatter)
      revData = toSoyData(
        "reviews" -> rep.reviews.reviews,
        "links" -> rep.reviews.links,
        "reviewSummary" -> rep.reviewSummary
      )(SoyDataFormatter.DefaultSoyDataFormatter)
      page <- Renderer.renderPage("plugin/reviews",
        "reviewForm" -> Renderer.renderSection[M]("pluginReviewForm").apply(formData),
        "reviews" -> Renderer.renderSection[M]("pluginReviewList").apply(revData),
        "plugin" -> rep
      )
    } yield page
  }
}
