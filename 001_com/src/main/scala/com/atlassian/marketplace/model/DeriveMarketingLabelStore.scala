package com.atlassian.marketplace.model

import scalaz.{Kleisli, StreamT, OptionT}
import scalaz.effect.IO

/**
 * Type class used for building a [[MarketingLabelStore]] from an underlying [[MarketingLabelStore]].
 *
 * Instead of implementing the methods in [[MarketingLabelStore]], consumers should extend the trait
 * and implement the `derive` and `A` methods.
 *
 * @tparam B the type that the store class will derive from
 * @tparam A the type used by the underlying store
 */
trait DeriveMarketingLabelStore[B, A] extends MarketingLabelStore[B] {
  /**
   * Returns the underlying store
   *
   * @return Underlying store
   */
  def A: MarketingLabelStore[A]

  /**
   * Returns a function that can derive the type used by the underlying store
   *
   * @return The function used to derive into the underlying store
   */
  def derive: B => A

  override def findAll: Kleisli[StreamT[IO, +?], B, MarketingLabel] =
    // derive is applied afresh each time the Kleisli runs, not once when it is built.
    Kleisli[StreamT[IO, +?], B, MarketingLabel](b => A.findAll.run(derive(b)))

  override def create(f: Long => Kleisli[IO, B, MarketingLabel]): Kleisli[IO, B, MarketingLabel] =
    // The inner Kleisli ignores the derived A context and runs f with the original b, so the
    // callback always sees the caller's B, never the underlying store's context.
    Kleisli(b => A.create((id: Long) => Kleisli(_ => f(id).run(b))).run(derive(b)))

  override def findByKey(key: String): Kleisli[OptionT[IO, +?], B, MarketingLabel] =
    Kleisli[OptionT[IO, +?], B, MarketingLabel](b => A.findByKey(key).run(derive(b)))

  override def removeByKey(key: String): Kleisli[IO, B, Unit] =
    Kleisli(b => A.removeByKey(key).run(derive(b)))

  override def update(oml: MarketingLabel, nml: MarketingLabel): Kleisli[IO, B, Unit] =
    Kleisli(b => A.update(oml, nml).run(derive(b)))

  override def updateImage(ml: MarketingLabel, img: Option[Image]): Kleisli[OptionT[IO, +?], B, MarketingLabel] =
    Kleisli[OptionT[IO, +?], B, MarketingLabel](b => A.updateImage(ml, img).run(derive(b)))
}

object DeriveMarketingLabelStore {

  /**
   * Type parameters are ordered A then B, the reverse of the trait's. The result wraps store so
   * each call maps its B context through f before delegating.
   */
  def apply[A, B](f: B => A, store: MarketingLabelStore[A]): MarketingLabelStore[B] =
    new DeriveMarketingLabelStore[B, A] {
      def A = store
      def derive = f
    }
}
