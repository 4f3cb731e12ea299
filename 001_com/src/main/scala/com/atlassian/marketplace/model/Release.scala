/*
 * Records when and by whom something was released; its text form reuses the date and user Show
 * instances.
 */
package com.atlassian.marketplace.model

import java.util.Date
import scalaz.Show
import scalaz.Scalaz._
import com.atlassian.marketplace.DateShow
import User.Id.UserIdShow

case class Release(date: Date, by: User.Id) {
  override lazy val toString = "Release(date = %s, by = %s)".format(date.shows, by.shows)
}
object Release {
  implicit lazy val ReleaseShow: Show[Release] = Show.showFromToString[Release]
}
