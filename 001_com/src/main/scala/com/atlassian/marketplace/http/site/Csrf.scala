package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.http._
import scalaz._
import scalaz.std.option._
import scalaz.std.string._
import scalaz.syntax.monad._
import scalaz.syntax.equal._

/**
 * Contains logic relating to Cross-Site Request Forgery (CSRF), such as the parameter
 * name that we use for CSRF-token parameters, the list of URL patterns that should
 * not be checked for CSRF protection, and the logic for validating requests.
 *
 * We are using the Synchronizer Token Pattern as our CSRF implementation.  This is
 * what the "atl_token" parameter is for. (What we're calling an "atl_token" others
 * would call an "authenticity token".)
 */
object Csrf {

  val key: String = "atl_token"

  /**
   * Matched exactly against path info, so subpaths or a trailing slash are still checked.
   */
  val unprotected = Set("/profile/forgot", "/login", "/signup")

  /**
   * A request is forged when it is a POST to a protected path whose token parameter
   * differs from the token stored in the session.
   */
  def isForged[M[+_] : Monad : Web : MClientSession]: M[Boolean] =
    for {
      pi ← Web.rqPathInfo[M]
      m ← Web.rqMethod[M]
      // Both reads are Options, so a present token against an absent one counts as a mismatch.
      sk ← MClientSession.sessionGet[M, Option[String]](key)
      pk ← Web.firstRqParam[M](key)
    } yield !(unprotected(pi)) && m === "POST" && (sk /== pk)

  /**
   * Check if the current request is forged and fail the request if necessary.
   */
  def check[M[+_] : Monad : Web : MClientSession : MFlashMessage](url: String): M[Unit] = {
    def forgery: M[Unit] =
      for {
        lastReqParams ← Web.rqParams[M]
        // Flash entries are written before the redirect so the next page can show the error and
        // refill the form.
        _ ← MFlashMessage.putFlashMessage[M]("xsrfError", true)
        _ ← MFlashMessage.putFlashMessage[M]("lastReqParams", lastReqParams)
        _ ← Web.redirect[M](url)
      } yield ()

    isForged[M].ifM(forgery, ().point[M])
  }
}
