/*
 * Logs in against a fixed table of five accounts, ignoring passwords and the stateless context. A
 * successful login also makes sure the user store holds that account's user. Group memberships
 * come from each account's role set. Adding users and changing passwords are always refused.
 */
package com.atlassian.marketplace.auth

import com.atlassian.marketplace.StreamIO
import com.atlassian.marketplace.model._
import scalaz._, Scalaz._
import scalaz.effect.IO

case class TestUsersAuthenticationContext()

object TestUsers {
  /**
   * Each Account pairs a user with its group names; only admin and hubert belong to any group.
   */
  val testUsers = Seq(
    Account(
      User(User.Id(1), "admin", "admin@example.com", "admin", "admin", "admin"),
      Set("pac-administrators")
    ),
    Account(
      User(User.Id(2), "hubert", "hubert@example.com", "Uber", "Contributor", "Uber Contributor"),
      Set("pac-ubercontributors")
    ),
    Account(
      User(User.Id(3), "connie", "connie@example.com", "Regular", "Contributor", "Regular Contributor"),
      Set()
    ),
    Account(
      User(User.Id(4), "norm", "norm@example.com", "Normal", "User", "Normal User"),
      Set()
    ),
    Account(
      User(User.Id(5), "viagra-test-123", "viagra@example.com", "Viagra", "User", "viagra-test-123"),
      Set()
    )
  )

  /**
   * Keyed by exact username; if a name appeared twice, the later entry would win.
   */
  lazy val byName: Map[String, Account] = Map() ++ testUsers.map(a => (a.user.username -> a))
  lazy val byId: Map[Long, Account] = Map() ++ testUsers.map(a => ((a.user._id: Long) -> a))
}

object TestUsersAuthenticationContext {
  def init(): TestUsersAuthenticationContext =
    TestUsersAuthenticationContext()
    
  implicit def TestUsersAuthentication = new Authentication[TestUsersAuthenticationContext] {
    // Any password succeeds for a listed name, and an unlisted name gives None.
    override def authenticate[U: UserStore](username: String, password: String)(context: TestUsersAuthenticationContext)(users: U): OptionT[IO, Account] = {
      for {
        // Lowercases first, so "ADMIN" finds admin.
        a <- OptionT[IO, Account](TestUsers.byName.get(username.toLowerCase).point[IO])
        // Creates the store user from the fixed account when missing; the stored user is discarded
        // and the fixed account is returned.
        u <- OptionT[IO, User](UserStore[U].findByUsernameOrCreate(a.user.username)(_ => a.user)(users).map(_.some))
      } yield a
    }

    override def findGroupMemberships(username: String): Kleisli[StreamIO, TestUsersAuthenticationContext, String] =
      Kleisli[StreamIO, TestUsersAuthenticationContext, String] { (_: TestUsersAuthenticationContext) =>
        StreamT.fromStream(
          (for {
            // Exact-case lookup, so an unknown name yields an empty stream.
            a <- OptionT[IO, Account](TestUsers.byName.get(username).point[IO])
          } yield (a.roles.toStream: Stream[String])).getOrElse(Stream.empty)
        )
      }

    // Always reports false without calling f.
    override def addUser(f: User.Id => User, password: String): Kleisli[IO, TestUsersAuthenticationContext, Boolean] =
      Kleisli { (_: TestUsersAuthenticationContext) => false.point[IO] }

    override def updatePassword(username: String, password: String): Kleisli[IO, TestUsersAuthenticationContext, Boolean] =
      Kleisli { (_: TestUsersAuthenticationContext) => false.point[IO] }

    override def userExists(username: String): Kleisli[IO, TestUsersAuthenticationContext, Boolean] =
      Kleisli { (_: TestUsersAuthenticationContext) => TestUsers.byName.get(username).isDefined.point[IO] }
  }
}
