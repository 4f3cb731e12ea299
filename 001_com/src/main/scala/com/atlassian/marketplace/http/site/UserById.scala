/*
 * Renders a user's profile page. It reads the user from the id request parameter, builds that
 * user's representation for the current authenticated account, and renders the profile/details
 * template with the representation plus three named sections.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace._
import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.http.Web._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory._
import scalaz.Monad
import scalaz.syntax.monad._

object UserById {

  def apply[M[+_]: Monad : Web : MAuth : MApplication : MApplicationPlugins : MConfig : MDownloadTally : MPlugin : MUser : MVendor : Renderer]: M[String] = {
    for {
      // The first id request parameter is read as a Long, wrapped in User.Id and looked up through
      // MUser.findUser; Web.maybePass then unwraps the optional user.
      user <- Web.firstLongRqParam("id").orPass map (User.Id(_)) >>=
        MUser.findUser[M] >>=
        Web.maybePass[M, User]
      rep <- MAuth.authAccount >>= user.representationM
      page <- Renderer.renderPage("profile/details",
        (("user" -> rep) ::
          Renderer.renderAllSections(
            "userVendors",
            "userReviews",
            "userDetails").apply(rep.toSoyData)): _*)
    } yield page
  }
}
