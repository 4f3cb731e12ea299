/*
 * Declares authentication operations over a context type C, most as Kleisli arrows that read C and
 * run in IO, with the companion summoning the implicit instance.
 */
package com.atlassian.marketplace.auth

import com.atlassian.marketplace.StreamIO
import scalaz._
import com.atlassian.marketplace.model.User
import scalaz.effect.IO
import com.atlassian.marketplace.model.UserStore

trait Authentication[C] {
  def authenticate[U: UserStore](username: String, password: String)(context: C)(user: U): OptionT[IO, Account]
  def findGroupMemberships(username: String): Kleisli[StreamIO, C, String]
  def addUser(f: User.Id => User, password: String): Kleisli[IO, C, Boolean]
  def updatePassword(username: String, newPassword: String): Kleisli[IO, C, Boolean]
  def userExists(username: String): Kleisli[IO, C, Boolean]
}

object Authentication {
  /**
   * Lets callers write Authentication[C] to fetch the implicit instance in scope.
   */
  def apply[C](implicit authentication: Authentication[C]): Authentication[C] = authentication
}
