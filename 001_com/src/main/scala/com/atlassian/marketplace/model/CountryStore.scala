package com.atlassian.marketplace.model

import scalaz.{Kleisli, OptionT, StreamT}

trait CountryStore[C] {
  def findAll: Kleisli[StreamT, C, Country]
  def find(id: java.lang.Long): Kleisli[OptionT, C, Country]
}

object CountryStore {
  /**
   * Summons the implicit instance: CountryStore[C].find(id) needs no store argument.
   */
  def apply[C: CountryStore]: CountryStore[C] = implicitly[CountryStore[C]]
}
