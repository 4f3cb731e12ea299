package com.atlassian.marketplace.model

import com.atlassian.marketplace.OptionIO
import scalaz._
import effect.IO

// Exposes a store over context A as a store over context B by mapping each B to an A.
trait DerivePendingHamsAddOnStore[B, A] extends PendingHamsAddOnStore[B] {
  def A: PendingHamsAddOnStore[A]
  /**
   * This runs on every run of each method, so it should be cheap and without side effects.
   */
  def derive: B => A

  def create(i: Long => PendingHamsAddOn): Kleisli[IO, B, PendingHamsAddOn] =
    Kleisli((b: B) => A.create(i).run(derive(b)))

  def update(oldA: PendingHamsAddOn, newA: PendingHamsAddOn): Kleisli[IO, B, Unit] =
    Kleisli((b: B) => A.update(oldA, newA).run(derive(b)))

  def findByKey(key: String): Kleisli[OptionIO, B, PendingHamsAddOn] =
    Kleisli((b: B) => A.findByKey(key).run(derive(b)))
}

object DerivePendingHamsAddOnStore {
  /**
   * a0 is taken from implicit scope at the call site and stays fixed for the returned store.
   */
  def apply[A, B](f: B => A)(implicit a0: PendingHamsAddOnStore[A]): PendingHamsAddOnStore[B] =
    new DerivePendingHamsAddOnStore[B, A] {
      val A = a0
      val derive = f
    }
}
