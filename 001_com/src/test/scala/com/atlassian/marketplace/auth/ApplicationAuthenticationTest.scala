package com.atlassian.marketplace.auth

import com.atlassian.marketplace.{AbsoluteURI, OptionIO, collectK}
import com.atlassian.marketplace.auth.crowd.{CrowdAuthenticationContext, CrowdConfig}
import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.model.{User, UserQuery, UserStore}
import org.junit.Test
import org.junit.Assert._
import scalaz.{Kleisli, OptionT}
import scalaz.effect.IO

/** The local users that a sign-in finds or creates. */
class Users { val byName = collection.mutable.Map[String, User]() }
object Users {
  implicit val UsersStore: UserStore[Users] = new UserStore[Users] {
    // The id handed to f is the map's size plus one, so the first user created gets 1; users are
    // keyed by username, so a second user with a taken name replaces the entry.
    def create(f: Long => User) = Kleisli(us => IO { val u = f(us.byName.size + 1L); us.byName(u.username) = u; u })
    def findByUsername(n: String) = Kleisli[OptionIO, Users, User](us => OptionT(IO(us.byName.get(n))))
    def findAll(q: UserQuery, b: QueryBounds) = ???
    def update(o: User, n: User) = ???
    def find(id: Long) = ???
    def findUsersById(ids: Seq[Long]) = ???
  }
}

/** Signs in through the application's Authentication, over the test users and over Crowd, as WebApp picks them. */
class ApplicationAuthenticationTest {
  val A = ApplicationContext.ApplicationAuthentication
  def app(auth: Either[TestUsersAuthenticationContext, CrowdAuthenticationContext]) =
    ApplicationContext(null, auth, null, null, null, null, null, null, null, null, null, null)
  /**
   * authenticate is applied to the context and then to the user store, and run turns its OptionT
   * into an IO of Option, so a refused sign-in gives None.
   */
  def signIn(c: ApplicationContext, u: String, p: String, us: Users) = A.authenticate(u, p)(c)(us).run.unsafePerformIO

  @Test def testUsers(): Unit = {
    val c = app(Left(TestUsersAuthenticationContext.init()))
    val us = new Users
    // Any password is accepted for a test user, and the name given as "Admin" is stored under
    // "admin", as the next assertion shows.
    val admin = signIn(c, "Admin", "any", us).get
    assertTrue(admin.isAdmin)
    assertEquals(Some(admin.user), us.byName.get("admin"))
    assertEquals(Stream("pac-administrators"), collectK(A.findGroupMemberships("admin")).run(c).unsafePerformIO)
    assertEquals(None, signIn(c, "nobody", "any", us))
  }

  @Test def crowd(): Unit = {
    val c = app(Right(CrowdAuthenticationContext.init(CrowdConfig(AbsoluteURI("http://127.0.0.1:8095/").toOption.get, "pac", "secret"))))
    val us = new Users
    assertTrue(A.addUser(User(_, "ann", "ann@example.com", "Ann", "Lee", "Ann Lee"), "pw1").run(c).unsafePerformIO)
    assertTrue(A.userExists("ann").run(c).unsafePerformIO)
    // Signing in as "Ann" finds the user added as "ann", and the local copy is created in the map
    // on that first sign-in.
    assertEquals(Some("Ann Lee"), signIn(c, "Ann", "pw1", us).map(_.user.displayName))
    assertTrue(us.byName.contains("ann"))
    assertEquals(None, signIn(c, "ann", "wrong", us))
    assertTrue(A.updatePassword("ann", "pw2").run(c).unsafePerformIO)
    // Once updatePassword succeeds, the old password is refused and only the new one signs in.
    assertEquals(None, signIn(c, "ann", "pw1", us))
    assertTrue(signIn(c, "ann", "pw2", us).isDefined)
  }
}
