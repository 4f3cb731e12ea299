/*
 * Handles a posted plugin review. It requires a signed-in account, the `key` parameter, a CSRF
 * check tied to the reviews page and an existing plugin, in that order. It then asks Akismet about
 * the text and validates the rating and description, so the spam flag can be built into the
 * review. A stored review leads to emails to the vendor's contacts, and failed validation goes to
 * handleFailure. Both paths end by redirecting to the plugin's reviews page.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.external.ServiceError
import com.atlassian.marketplace.external.akismet.Commenter
import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.rest.representations.{LinkFactory, RepresentationFactory, ReviewRep}
import com.atlassian.marketplace.model.{Plugin, Review, Stars, Vendor}
import com.atlassian.marketplace._
import FieldValidation._
import java.util.Date
import scalaz.std.list._
import scalaz.std.option._
import scalaz.syntax.monad._
import scalaz.syntax.show._
import scalaz.syntax.std.string._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}
import scalaz.syntax.validation._
import scalaz.{Apply, Functor, Monad, NonEmptyList, OptionT, Validation}

/**
 * Handles the submission of a plugin review.
 */
object PluginReviewPost {
  import com.atlassian.marketplace.http.Web._

  /**
   * Stores the review posted for the plugin named by the `key` parameter, notifies the vendor's contacts
   * and redirects back to the plugin's reviews page.
   */
  def apply[M[+_]:Monad:Web:MAuth:MClientSession:MAkismet:MConfig:MEmail:MFlashMessage:MPlugin:MUser:MVendor:Renderer]: M[Unit] = for {
    a <- accountOrRedirect[M]
    k <- firstRqParam("key").orPass
    _ <- Csrf.check[M](PluginReviews.url(k))
    p <- MPlugin.findPluginByKey(k).orPass
    spam <- isSpam[M](a, p)
    v <- validate[M](p, a, spam)
    // On success the value is a function from review id to Review, which replaceOrAddReview
    // applies. Emails go out only when that returns a review. The OptionT result of sendEmails is
    // run and discarded, so a missing vendor, contact or base URI sends nothing but does not fail
    // the post.
    _ <- v.fold(
      succ = f => MPlugin.replaceOrAddReview[M](p)(f) >>= { _.map(r => sendEmails[M](r, p).run).getOrElse(().point[M]) },
      fail = handleFailure[M](_))
    // Runs after either branch, so a rejected review also lands back on the reviews page.
    _ <- redirect(PluginReviews.url(k))
  } yield ()

  // Asks Akismet about the review text; no text or a failed check counts as not spam.
  private def isSpam[M[+_]:Monad:Web:MAkismet:MConfig:MVendor](a: Account, p: Plugin) = for {
    pLinks <- LinkFactory.pluginToLinker(p).linksM(None)
    desc <- firstRqParam("description")
    raddr <- rqRemoteAddrOrForwardedFor[M]
    agent <- rqHeader[M]("User-Agent")
    ref <- rqHeader[M]("Referer")
    // Uses the plugin's "self" link as the comment location, or None when it is absent or not an
    // absolute URI.
    loc = findLink(pLinks)(byRel("self")).map(_.href).flatMap(u => AbsoluteURI(u.shows).toOption)
    spam <- desc.map(r => MAkismet.checkComment(raddr, agent, ref, loc, Commenter.fromUser(a.user), r)).
      getOrElse(false.success[ServiceError].point[M])
  } yield spam.fold(e => {println("Unexpected failure "); false}, s => s)

  private def validate[M[+_]:Monad:Web](p: Plugin, a: Account, spam: Boolean) =
    // Composing M with the NonEmptyList Validation applicative runs both field checks and
    // accumulates their failures, so a missing rating and a missing review are reported together.
    // The combined result is a Review.Id => Review function.
    Apply[M].compose[FieldValidation](Validation.ValidationApplicative[NonEmptyList[FieldValidationFailure]]).map2(
      validateRequiredStars[M]("rating", "Rating"), validateRequiredM[M]("description", "Review")) { (stars, s) =>
        makeReview(a, p, stars, s, spam)
      }

  private def validateRequiredStars[M[+_]:Functor:Web](fieldId: String, fieldName: String) =
    // For example, "3" parses and reads as a Stars value, while "x" fails parseInt. Any value
    // Stars.read rejects also yields None, which gives the error message.
    validateRequiredAndM(fieldId, fieldName, "must be 1, 2, 3, or 4", (s: String) => {
      s.parseInt.toOption >>= (Stars.read(_))
    })

  /**
   * Stamps the review with the plugin's latest build number and the current time. The id is left
   * to the caller.
   */
  private def makeReview(a: Account, p: Plugin, stars: Stars, description: String, spam: Boolean) =
    (id: Review.Id) => Review(_id = id, buildNumber = p.latest.buildNumber, authorId = a.user._id, stars = stars,
      review = some(description), date = new Date, flaggedByAkismet = spam)

  private def send[M[+_]:Monad:MEmail:Renderer](r: ReviewRep, p: Plugin, v: Vendor, u: com.atlassian.marketplace.model.User, baseUri: AbsoluteURI) = {
    def msgData() = toSoyData(
      "user" -> RepresentationFactory.userToRepresentor(u).summaryRepresentation(none),
      "review" -> r,
      "baseUri" -> AbsoluteURI.removeTrailingSlash(baseUri.shows),
      "vendor" -> RepresentationFactory.vendorToRepresentor(v).summaryRepresentation(none))
    def msg() = Renderer.renderEmail[M]("newReviewEmail").apply(msgData())
    MEmail.sendEmail(u.username, none, some("[Atlassian Marketplace] Review for " + p.name), some(msg()))
  }

  private def sendEmailsTo[M[+_]:Monad:MConfig:MEmail:MUser:MVendor:Renderer]
    (r: Review, p: Plugin, v: Vendor, us: List[com.atlassian.marketplace.model.User], baseUri: AbsoluteURI) = for {
    // Builds the review representation once and shares it across every recipient's email.
    reviewRep <- RepresentationFactory.reviewToRepresentor((p, r)).representationM(None)
    _ <- us.map(send[M](reviewRep, p, v, _, baseUri)).sequence
  } yield ()

  private def sendEmails[M[+_]:Monad:MConfig:MEmail:MUser:MVendor:Renderer](review: Review, plugin: Plugin) = for {
    v <- OptionT(MVendor.findVendorFor(plugin))
    // An Atlassian vendor notifies only the ecosystem user; otherwise each vendor user is looked
    // up. Sequencing in OptionT means one user not found makes the whole list None, so nobody is
    // emailed.
    vendorContacts <- if (v.isAtlassian) List(OptionT(MUser.findEcosystemUser[M])).sequence[({type λ[α] = OptionT[M, α]})#λ, com.atlassian.marketplace.model.User]
    else v.users.map(uid => OptionT(MUser.findUser[M](uid))).sequence[({type λ[α] = OptionT[M, α]})#λ, com.atlassian.marketplace.model.User]
    baseUri <- OptionT(MConfig.configBaseUri[M])
    _ <- sendEmailsTo[M](review, plugin, v, vendorContacts, baseUri).liftM[OptionT]
  } yield ()
}
