/*
 * Holds a contact's details and renders them as multi-line text that also serves as the Show
 * instance, so shown output masks any password.
 */
package com.atlassian.marketplace.external.hamlet

import scalaz.Show
import scalaz.std.anyVal._
import scalaz.std.option._
import scalaz.std.string._
import scalaz.syntax.show._

/**
 * The password mask keeps the Option shape: Some("abc") renders as the masked text, while None
 * stays None, so only whether a password exists is visible.
 */
sealed case class HamsContact(
  firstName: String,
  lastName: String,
  email: String,
  password: Option[String],
  organisationName: Option[String],
  country: Option[String],
  confirmationEmail: Option[Boolean]
) {
  // Multi-line rendering, also used by the Show instance; the password is masked
  override lazy val toString =
    "HamsContact(\n  firstName = %s\n, lastName = %s\n, email = %s\n, password = %s\n, organisationName = %s\n, country = %s\n, confirmationEmail = %s\n)".format(
      firstName,
      lastName,
      email,
      password.map(_ => "********").shows,
      organisationName.shows,
      country.shows,
      confirmationEmail.shows
    )
}

object HamsContact {
  implicit lazy val HamsContactShow: Show[HamsContact] = Show.showFromToString
}
