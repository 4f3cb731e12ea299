/*
 * Holds optional issue and documentation URIs for an add-on; its cached toString shows each Option
 * field, and the companion's Show reuses that toString, so both render alike.
 */
package com.atlassian.marketplace.model

import java.net.URI

import com.atlassian.marketplace._

import scalaz.Show

case class AddOnDetailsFormLinks(issue: Option[URI] = None,
                                 documentation: Option[URI] = None) {
  import scalaz.std.option._
  import scalaz.syntax.show._

  override lazy val toString: String =
    "AddOnDetailsFormLinks(issue = %s, documentation = %s)".format(issue.shows, documentation.shows)
}

object AddOnDetailsFormLinks {
  implicit lazy val AddOnDetailsFormLinksShow: Show[AddOnDetailsFormLinks] =
    Show.showFromToString
}
