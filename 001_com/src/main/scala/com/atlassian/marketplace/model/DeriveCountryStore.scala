package com.atlassian.marketplace.model

import com.atlassian.marketplace.{OptionIO, StreamIO}
import scalaz.{Kleisli, OptionT, StreamT}

// Builds a store over B from a store over A, mapping each B to an A first.
trait DeriveCountryStore[B, A] extends CountryStore[B] {
  implicit def A: CountryStore[A]
  def derive: B => A

  def findAll: Kleisli[StreamIO, B, Country] =
    Kleisli { (b: B) => A.findAll.run(derive(b)) }

  def find(id: java.lang.Long): Kleisli[OptionIO, B, Country] =
    Kleisli { (b: B) => A.find(id).run(derive(b)) }
}

object DeriveCountryStore {
  /**
   * The implicit is named A0 because writing val A = A below would make the member refer to
   * itself.
   */
  def apply[A, B](f: B => A)(implicit A0: CountryStore[A]): CountryStore[B] =
    new DeriveCountryStore[B, A] {
      val A       = A0
      val derive  = f
    }
}
