package com.atlassian.marketplace.model

import com.atlassian.marketplace._
import User.Id.UserIdShow
import scalaz.Show
import scalaz.syntax.show._

/**
 * A representation of someone agreeing to the Marketplace publisher agreement.
 * The agreement is indicated by a hard-coded URI constant.
 */
sealed case class AgreementAcceptance(
  date: java.util.Date = new java.util.Date,
  by: User.Id,
  uri: java.net.URI) {
  /**
   * Each field is rendered through its Show instance. Being lazy, the string is built once, so
   * later changes to the mutable date do not appear.
   */
  override lazy val toString =
    "AgreementAcceptance(date = %s, by = %s, uri = %s)".format(date.shows, by.shows, uri.shows)
}

object AgreementAcceptance {
  /**
   * References the current version of the Marketplace agreement.
   */
  val currentUri = new java.net.URI("http://www.vendor.example/licensing/marketplace/publisheragreement")

  /**
   * Delegates to toString, which only shows the fields, so this does not recurse.
   */
  implicit lazy val AgreementAcceptanceShow: Show[AgreementAcceptance] = Show.showFromToString
}
