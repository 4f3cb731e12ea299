package com.atlassian.marketplace.model

import scalaz._
import scalaz.Scalaz._

/**
 * A user together with the role they contribute in.
 */
sealed case class Contributor(user: User.Id, role: ContributorRole) {
  override lazy val toString = "Contributor(user = %s, role = %s)".format(user.shows, role.shows)
}

object Contributor {
  /**
   * Rendering reuses toString, so changing that format changes every shows result.
   */
  implicit lazy val ContributorShow: Show[Contributor] = Show.showFromToString[Contributor]
}
