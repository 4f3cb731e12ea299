/*
 * Declares data access for marketing labels as Kleisli arrows that read a context of type C and
 * run in IO, with OptionT for lookups that may find nothing and StreamT for listing.
 */
package com.atlassian.marketplace.model

import scalaz.{Kleisli, StreamT, OptionT}
import scalaz.effect.IO

/**
 * Abstracts data access for marketing labels.
 */
trait MarketingLabelStore[C] {
  def findAll: Kleisli[StreamT[IO, +?], C, MarketingLabel]
  def create(f: Long => Kleisli[IO, C, MarketingLabel]): Kleisli[IO, C, MarketingLabel]
  def findByKey(key: String): Kleisli[OptionT[IO, +?], C, MarketingLabel]
  def removeByKey(key: String): Kleisli[IO, C, Unit]
  def update(oml: MarketingLabel, nml: MarketingLabel): Kleisli[IO, C, Unit]
  def updateImage(ml: MarketingLabel, img: Option[Image]): Kleisli[OptionT[IO, +?], C, MarketingLabel]
}

object MarketingLabelStore {
  /**
   * Summons the implicit store in scope for C.
   */
  def apply[C](implicit store: MarketingLabelStore[C]) = store
}
