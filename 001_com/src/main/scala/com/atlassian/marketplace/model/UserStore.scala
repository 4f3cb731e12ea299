package com.atlassian.marketplace.model

import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.{Cursor, collectKO, pointK}

import scalaz.{Kleisli, OptionT, StreamT}
import scalaz.Scalaz._
import scalaz.effect.IO

/**
 * This trait abstracts operations for querying and updating Marketplace user records.
 */
trait UserStore[C] {
  /**
   * Persist a new instance of a user
   *
   * @param f The function that creates the instance given its allocated id
   */
  def create(f: Long ⇒ User): Kleisli[IO, C, User]

  /**
   * Queries all user records.
   *
   * @param query sort order and search text
   * @param bounds the bounds of the query
   */
  def findAll(query: UserQuery = UserQuery(), bounds: QueryBounds): Kleisli[IO, C, Cursor[User]]

  /**
   * Update an existing instance of a user.
   *
   * @param ou The original instance of the user
   * @param nu The updated instance of the user
   */
  def update(ou: User, nu: User): Kleisli[IO, C, Unit]

  /**
   * Queries a single user by ID.
   *
   * @param userId the user ID
   * @return the matching user, or None if not found
   */
  def find(userId: Long): Kleisli[({type λ[+α] = OptionT[IO, α]})#λ, C, User]

  /**
   * Queries users by ID.  Any IDs that do not exist are ignored.
   *
   * @param ids the user IDs
   * @return the matching users
   */
  def findUsersById(ids: Seq[Long]): Kleisli[({type λ[+α] = StreamT[IO, α]})#λ, C, User]

  /**
   * Queries a single user by username.
   *
   * @param username the username
   * @return the matching user, or None if not found
   */
  def findByUsername(username: String): Kleisli[({type λ[+α] = OptionT[IO, α]})#λ, C, User]

  /**
   * Finds a user by username, creating one with `f` if none is found.
   */
  final def findByUsernameOrCreate(username: String)(f: Long ⇒ User): Kleisli[IO, C, User] = for {
    // Runs the lookup first, so an existing user is found before any create.
    e ← collectKO(findByUsername(username))
    // A found user is returned unchanged; f runs only through create, when no user matched.
    user ← e.cata(pointK[IO, C, User](_), create(f))
  } yield user
}

object UserStore {
  /**
   * Returns the implicit UserStore in scope for C.
   */
  def apply[C : UserStore]: UserStore[C] = implicitly
}
