/*
 * Records who changed something and when, rendering both fields through their Show instances.
 */
package com.atlassian.marketplace.model

import java.util.Date

import com.atlassian.marketplace._

import scalaz.Show
import scalaz.syntax.show._

import User.Id.UserIdShow

sealed case class Modification(
  date: Date,
  by: User.Id
) {
  /**
   * Lazy, so the formatted text is built once, on first use.
   */
  override lazy val toString = "Modification(date = %s, by = %s)".format(date.shows, by.shows)
}

object Modification {
  implicit lazy val ModificationShow = Show.showFromToString[Modification]
}
