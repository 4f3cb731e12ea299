/*
 * Adapts an Authentication for one context type to another by mapping each incoming context
 * through a function before delegating. Every operation applies derive to the context supplied at
 * run time, then runs the inner instance's matching arrow with the result.
 */
package com.atlassian.marketplace.auth

import com.atlassian.marketplace.StreamIO
import scalaz._
import scalaz.Scalaz._
import scalaz.effect.IO

import com.atlassian.marketplace.model.{ User, UserStore }

trait DeriveAuthentication[B, A] extends Authentication[B] {
  def A: Authentication[A]
  /**
   * Applied on each run rather than once at construction, so every call derives a fresh inner
   * context.
   */
  def derive: B => A

  def authenticate[U: UserStore](username: String, password: String)(context: B)(user: U): OptionT[IO, Account] =
    A.authenticate(username, password)(derive(context))(user)
  def findGroupMemberships(username: String): Kleisli[StreamIO, B, String] = Kleisli[StreamIO, B, String] {
    context => A.findGroupMemberships(username).run(derive(context))
  }
  def addUser(f: User.Id => User, password: String): Kleisli[IO, B, Boolean] = Kleisli[IO, B, Boolean] {
    context => A.addUser(f, password).run(derive(context))
  }
  def updatePassword(username: String, newPassword: String): Kleisli[IO, B, Boolean] = Kleisli[IO, B, Boolean] {
    context => A.updatePassword(username, newPassword).run(derive(context))
  }
  def userExists(username: String): Kleisli[IO, B, Boolean] = Kleisli[IO, B, Boolean] {
    context => A.userExists(username).run(derive(context))
  }
}

object DeriveAuthentication {
  /**
   * The type order is inner then outer: apply[A, B] turns an implicit Authentication[A] and f: B
   * => A into an Authentication[B].
   */
  def apply[A, B](f: B => A)(implicit inner: Authentication[A]): Authentication[B] = new DeriveAuthentication[B, A] {
    val A = inner
    val derive = f
  }
}
