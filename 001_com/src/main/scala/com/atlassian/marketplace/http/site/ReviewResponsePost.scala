/*
 * Attaches a response to a plugin review when the form is posted. The for-comprehension first
 * calls accountOrRedirect, then reads the plugin key and checks the CSRF token against that
 * plugin's reviews URL. It then looks up the plugin and the review by id, each through orPass or
 * maybePass. The form fields are validated into a copy of the review that carries the response. If
 * that succeeds, the review is saved and its author is emailed. The request then redirects to the
 * plugin's reviews page.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.{ AbsoluteURI, MAuth, MConfig, MEmail, MPlugin, MUser, MVendor }
import com.atlassian.marketplace.AbsoluteURI.AbsoluteURIShow
import com.atlassian.marketplace.http.{ MClientSession, MFlashMessage }
import com.atlassian.marketplace.http.SoyDataFormatter.DefaultSoyDataFormatter
import com.atlassian.marketplace.http.toSoyData
import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.http.Web.{ firstRqParam, maybePass, toWebOptionOps }
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory.{ reviewToRepresentor, userToRepresentor }
import com.atlassian.marketplace.model.{ Plugin, Review, ReviewResponse }
import com.atlassian.marketplace.model.Review.Id
import scalaz.{ Monad, OptionT, ValidationNel }
import scalaz.std.option._
import scalaz.syntax.monad._
import scalaz.syntax.show._
import scalaz.syntax.std.string._
import FieldValidation._

object ReviewResponsePost {
  def apply[M[+ _]: Monad: Web: MAuth: MClientSession: MConfig: MEmail: MFlashMessage: MPlugin: MUser: MVendor: Renderer]: M[Unit] =
    for {
      _ ← accountOrRedirect[M]
      key ← firstRqParam[M]("key").orPass
      // The CSRF check needs the reviews URL built from the key, so it must come after the key is
      // read.
      _ ← Csrf.check[M](PluginReviews.url(key))
      p ← MPlugin.findPluginByKey[M](key).orPass
      rid ← firstRqParam[M]("id").orPass map { Id(_) }
      r ← maybePass[M, Review](p.reviewById(rid))
      // Validation failures go to handleFailure. A valid result is saved and then emailed, because
      // >> sequences the update before sendResponse.
      _ ← validate[M](r) >>= {
        _.fold(
          fail ⇒ handleFailure[M](fail),
          nr ⇒ {
            MPlugin.updateReview[M](p, r, nr) >>
              sendResponse[M](nr, p)
          }
        )
      }
      _ ← Web.redirect[M](PluginReviews.url(key))
    } yield ()

  // The response text is sanitized; it becomes empty if sanitizing fails
  private def makeReviewWithResponse(r: Review, pub: Boolean, res: String): Review =
    r.copy(response = some(ReviewResponse(ContentSanitizer.sanitize(res).toOption getOrElse "", pub)))

  private def validate[M[+_]: Monad: Web](r: Review): M[ValidationNel[FieldValidationFailure, Review]] =
    // Both field validations are combined into one ValidationNel, so failures accumulate.
    // "response" is required; a missing isPublic gives false.
    ApplyM[M].map2(validateOptionalM[M, Boolean]("isPublic", "", "", _.parseBoolean.toOption),
      validateRequiredM[M]("response", "Response")) {
        (pub, res) ⇒ makeReviewWithResponse(r, pub.getOrElse(false), res)
      }

  private def sendResponse[M[+ _]: Monad: MConfig: MEmail: MUser: MVendor: Renderer](r: Review, p: Plugin): M[Unit] = (for {
    // A missing author or base URI ends the OptionT chain, so no email is sent. The final map
    // drops that outcome, so it is not treated as an error.
    author ← OptionT(MUser.findUser[M](r.authorId))
    reviewRep ← reviewToRepresentor(p, r).representationM(None).liftM[OptionT]
    baseUri ← OptionT(MConfig.configBaseUri[M])
    msgData = toSoyData("user" → userToRepresentor(author).summaryRepresentation(none),
      "review" → reviewRep, "baseUri" → AbsoluteURI.removeTrailingSlash(baseUri.shows))(DefaultSoyDataFormatter)
    msg = Renderer.renderEmail[M]("newReviewResponseEmail").apply(msgData)
    _ ← MEmail.sendEmail[M](author.username, none, some("[Atlassian Marketplace] Response to your review on " + p.name), some(msg)).liftM[OptionT]
  } yield ()).run map { _ ⇒ () }
}
