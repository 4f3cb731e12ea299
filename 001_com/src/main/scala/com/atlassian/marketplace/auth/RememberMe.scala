package com.atlassian.marketplace.auth

import scalaz._, effect.IO
import java.security.{SecureRandom, MessageDigest}

/**
 * Provides a means for tracking and validating user's REMEMBER_ME tokens.
 *
 * It's possible for an implicit instance of RememberMe to be in scope that is parameterized in terms
 * of another RememberMe instance. For instance, if you need to add data of type C to a RememberMe[A]
 * to obtain a RememberMe[(A, C)], you can write:
 *
 * implicit def rememberMeWithC[A, C](implicit u: RememberMe[A]): RememberMe[(A, C)] = ...
 */
trait RememberMe[A] {
  /**
   * Determines if this is a valid token for the user.
   */
  def validToken(user: String, token: String): Kleisli[IO, A, Boolean]

  /**
   * Removes a single token for the user, if it exists.
   */
  def removeToken(user: String, token: String): Kleisli[IO, A, Unit]

  /**
   * Removes all tokens for the user.
   */
  def removeAllTokens(user: String): Kleisli[IO, A, Unit]

  /**
   * Adds a new token for the user.
   */
  def newToken(user: String): Kleisli[IO, A, String]

  /**
   * Checks if the old token is valid and if so, replaces it with a new token.
   * Otherwise returns None.
   *
   * Note that the result is wrapped in OptionT[IO, *], not just Kleisli[IO, A, *].
   */
  def replaceTokenIfValid(user: String, oldToken: String): Kleisli[({type l[+a] = OptionT[IO, a]})#l, A, String]
}

object RememberMe {

  /**
   * Summons the implicit instance, so callers can write RememberMe[A].newToken(user).
   */
  def apply[A](implicit u: RememberMe[A]): RememberMe[A] = u

  /**
   * Generates a random token as the hex-encoded MD5 digest of 16 random bytes.
   */
  def generateToken: IO[String] = IO {
    // Everything runs inside IO, so each run of generateToken draws fresh random bytes rather than
    // reusing one token.
    val random = SecureRandom.getInstance("SHA1PRNG")
    val bytes = new Array[Byte](16)
    random.nextBytes(bytes)
    val md5 = MessageDigest.getInstance("MD5")
    md5.reset()
    md5.update(bytes)
    // Masking with 0xFF turns each signed byte into 0 to 255, so -1 prints as ff, not ffffffff; 16
    // digest bytes give 32 hex characters.
    md5.digest().map(0xFF & _).map { "%02x".format(_) }.mkString("")
  }
}
