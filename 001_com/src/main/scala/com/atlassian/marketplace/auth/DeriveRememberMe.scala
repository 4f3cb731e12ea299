package com.atlassian.marketplace.auth

import scalaz._, effect.IO

/**
 * Used to create a RememberMe[B] instance whose user type B is derived from an existing user type A for
 * which there is already a RememberMe[A], using a function that can derive an A value from a B.
 */
trait DeriveRememberMe[B, A] extends RememberMe[B] {
  def A: RememberMe[A]
  def derive: B => A

  /**
   * Each operation derives an A from the incoming B on every run and delegates to the A instance.
   */
  def newToken(u: String): Kleisli[IO, B, String] =
    Kleisli(b => A.newToken(u).run(derive(b)))
  def replaceTokenIfValid(u: String, t: String): Kleisli[({type l[+a] = OptionT[IO, a]})#l, B, String] =
    Kleisli[OptionT[IO, +?], B, String](b => A.replaceTokenIfValid(u, t).run(derive(b)))
  def validToken(u: String, t: String): Kleisli[IO, B, Boolean] =
    Kleisli(b => A.validToken(u, t).run(derive(b)))
  def removeToken(u: String, t: String): Kleisli[IO, B, Unit] =
    Kleisli(b => A.removeToken(u, t).run(derive(b)))
  def removeAllTokens(u: String): Kleisli[IO, B, Unit] =
    Kleisli(b => A.removeAllTokens(u).run(derive(b)))
}

object DeriveRememberMe {
  /**
   * Type parameters are ordered A, B here but B, A on the trait.
   */
  def apply[A, B](f: B => A)(implicit me: RememberMe[A]): RememberMe[B] =
    new DeriveRememberMe[B, A] {
      val A: RememberMe[A] = me
      val derive = f
    }
}
