/*
 * Defines a closed set of three contributor roles, with display names, value equality, a list of
 * all roles and parsing from text.
 */
package com.atlassian.marketplace.model

import scalaz._
import com.atlassian.marketplace.shows

/** Represents possible roles that a User can have as a contributor: Contributor, Developer or Author. */
@com.novus.salat.annotations.raw.Salat
sealed abstract class ContributorRole

object ContributorRole {
  import scalaz.Scalaz._

  /**
   * Typed as the base class rather than the object's own type, so results fit the role's Show and
   * Equal instances.
   */
  def contributor: ContributorRole = Contributr
  def developer: ContributorRole = Developer
  def author: ContributorRole = Author

  implicit lazy val ContributorRoleShow: Show[ContributorRole] = shows {
    case Contributr => "Contributor"
    case Developer => "Developer"
    case Author => "Author"
  }

  implicit lazy val ContributorRoleEqual: Equal[ContributorRole] = Equal.equalA[ContributorRole]

  def values: Seq[ContributorRole] = List(Contributr, Developer, Author)

  /**
   * Lowercases first, so "Author" and "AUTHOR" both give Author; any other text, including empty,
   * gives None.
   */
  def parse(s: String): Option[ContributorRole] = s.toLowerCase match {
    case "contributor" ⇒ some(Contributr)
    case "developer" ⇒ some(Developer)
    case "author" ⇒ some(Author)
    case _ ⇒ None
  }
}

case object Contributr extends ContributorRole

case object Developer extends ContributorRole

case object Author extends ContributorRole
