package com.atlassian.marketplace.auth.crowd

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.{collectKO, liftK, pointK}
import scalaz._, Scalaz._
import scalaz.effect.IO

/**
 * Implements authenticating remote user logins using an Atlassian Crowd server.
 *
 * @see com.atlassian.marketplace.auth.Authentication
 */
object Crowd {

  /**
   * Authenticates a user against the Crowd server and returns the account of that user
   * with its group memberships if successful, otherwise returns None.
   *
   * @param username the username
   * @param password the password
   * @return an Option with the authenticated account
   */
  def authenticate[C: UserStore](client: CrowdClient, username: String, password: String, users: C): IO[Option[Account]] = {
    // This check runs as soon as authenticate is called, not when the returned IO runs.
    if (client.authenticate(username, password)) {
      for {
        user <- Kleisli.kleisliFn(getUser[C](client, username)).apply(users)
        groups <- client.findGroupMemberships(username)
      } yield some(Account(user, groups.toSet))
    } else none[Account].point[IO]
  }

  private def getUser[C: UserStore](client: CrowdClient, username: String) =
    for {
      // A known local user is reused. Otherwise the profile is fetched from Crowd and stored, so
      // the first successful login creates the local user.
      eu <- collectKO(UserStore[C].findByUsername(username))
      u <- eu.cata(user => pointK[IO, C, User](user),
        liftK[IO, C, User.Id => User](client.retrieveUser(username)) >>= (d => UserStore[C].create(d(_))))
    } yield u
}
