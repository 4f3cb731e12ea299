package com.atlassian.marketplace.auth

import com.atlassian.marketplace.model._
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}
import org.scalatra._
import org.scalatra.auth.strategy._

object BasicAuthStrategy {

  /**
   * A Scalatra auth strategy that uses the Authentication[C] module to authenticate the user via HTTP BASIC.
   */
  def apply[C: Authentication: UserStore](c: C, app: ScalatraKernel, realm: String): BasicAuthStrategy[Account] =
    new BasicAuthStrategy[Account](app, realm) {

    def validate(u: String, p: String)(implicit request: HttpServletRequest, response: HttpServletResponse): Option[Account] =
      // Runs the IO at once; None means the credentials were rejected and BASIC auth fails.
      Authentication[C].authenticate(u, p)(c)(c).run.unsafePerformIO

    def getUserId(a: Account)(implicit request: HttpServletRequest, response: HttpServletResponse): String = a.user.username
  }
}
