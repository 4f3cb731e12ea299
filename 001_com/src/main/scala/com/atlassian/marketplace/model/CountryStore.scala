/*
 * Declares country lookups that run against a context C: findAll yields an effectful stream, and
 * find yields an optional country.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.{OptionIO, StreamIO}
import scalaz.{Kleisli, OptionT, StreamT}

trait CountryStore[C] {
  def findAll: Kleisli[StreamIO, C, Country]
  def find(id: java.lang.Long): Kleisli[OptionIO, C, Country]
}

object CountryStore {
  def apply[C: CountryStore]: CountryStore[C] = implicitly[CountryStore[C]]
}
