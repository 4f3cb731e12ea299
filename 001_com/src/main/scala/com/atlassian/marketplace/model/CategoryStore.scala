package com.atlassian.marketplace.model

 
import scalaz._, Scalaz._
import com.atlassian.marketplace._

/**
 * A store of categories.
 */
trait CategoryStore[C] {
  /**
   * Returns all categories.
   */
  def findAll: Kleisli[StreamIO, C, Category]

  /**
   * Returns all categories in a randomized order.
   */
  def findRandomizedAll: Kleisli[StreamIO, C, Category]
}

object CategoryStore {
  /**
   * Summons the implicit instance, so callers with a `C: CategoryStore` bound can write
   * `CategoryStore[C].findAll`.
   */
  def apply[C: CategoryStore]: CategoryStore[C] = implicitly[CategoryStore[C]]
}

/**
 * A convenience trait for creating a `CategoryStore[B]` when a `CategoryStore[A]` already exists
 * and every `B` can be turned into an `A` with `derive`.
 *
 * @tparam B the context for which an instance `CategoryStore[B]` is defined in terms of `CategoryStore[A]`
 * @tparam A a context for which `CategoryStore[A]` already exists
 */
trait DeriveCategoryStore[B, A] extends CategoryStore[B] {
  implicit def A: CategoryStore[A]
  def derive: B ⇒ A

  def findAll: Kleisli[StreamIO, B, Category] =
    // `derive` runs each time the returned Kleisli is run, not once, so every query converts its
    // `B` to an `A` again.
    Kleisli[StreamIO, B, Category](b ⇒ A.findAll.run(derive(b)))

  def findRandomizedAll: Kleisli[StreamIO, B, Category] =
    Kleisli[StreamIO, B, Category](b ⇒ A.findRandomizedAll.run(derive(b)))
}

object DeriveCategoryStore {
  def apply[A, B](f: B ⇒ A)(implicit A0: CategoryStore[A]): CategoryStore[B] =
    new DeriveCategoryStore[B, A] {
      def A = A0
      def derive = f
    }
}
