/*
 * Adapts a UserStore for context A into one for context B: every operation returns a Kleisli that
 * maps the incoming B through derive and then runs store A's matching action on the result.
 * Results and effects therefore come wholly from A. The companion apply builds one from a B ⇒ A
 * function and an implicit UserStore[A].
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.Cursor

import scalaz.{Kleisli, OptionT, StreamT}
import scalaz.effect.IO

trait DeriveUserStore[B, A] extends UserStore[B] {
  def A: UserStore[A]
  def derive: B ⇒ A

  def create(f: (Long) ⇒ User): Kleisli[IO, B, User] = Kleisli((b: B) ⇒ A.create(f).run(derive(b)))

  def findAll(query: UserQuery = UserQuery(), bounds: QueryBounds): Kleisli[IO, B, Cursor[User]] =
    Kleisli((b: B) ⇒ A.findAll(query, bounds).run(derive(b)))

  def update(ou: User, nu: User): Kleisli[IO, B, Unit] = Kleisli((b: B) ⇒ A.update(ou, nu).run(derive(b)))

  /**
   * The covariant type lambda matches the signature that UserStore declares for find.
   */
  def find(id: Long): Kleisli[({type λ[+α] = OptionT[IO, α]})#λ, B, User] =
    Kleisli[OptionT[IO, +?], B, User]((b: B) ⇒ A.find(id).run(derive(b)))

  def findUsersById(ids: Seq[Long]): Kleisli[({type λ[+α] = StreamT[IO, α]})#λ, B, User] =
    Kleisli[StreamT[IO, +?], B, User]((b: B) ⇒ A.findUsersById(ids).run(derive(b)))

  def findByUsername(username: String): Kleisli[({type λ[+α] = OptionT[IO, α]})#λ, B, User] =
    Kleisli[OptionT[IO, +?], B, User]((b: B) ⇒ A.findByUsername(username).run(derive(b)))
}

object DeriveUserStore {
  /**
   * f is applied to the B on every run, not once when the store is built.
   */
  def apply[A, B](f: B ⇒ A)(implicit store: UserStore[A]): UserStore[B] = new DeriveUserStore[B, A] {
    val A = store
    val derive = f
  }
}
