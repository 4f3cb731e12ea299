/*
 * Holds the author name and email sent with a comment; an implicit conversion lets a User be
 * passed as a Commenter.
 */
package com.atlassian.marketplace.external.akismet

import com.atlassian.marketplace.model.User
import _root_.scalaz._
import Scalaz._
import com.atlassian.marketplace.shows

case class Commenter(displayName: String, email: String)

object Commenter {
  implicit def fromUser(u: User): Commenter = Commenter(u.displayName, u.email)

  implicit lazy val CommenterShow: Show[Commenter] = shows(_.toString)
}
