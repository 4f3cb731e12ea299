/*
 * Builds a cache implementation for a type B from an existing one for A by turning each B into an
 * A. Every operation here runs A's Kleisli action on derive(b), so lookups, live calls and flushes
 * all act on A's storage.
 */
package com.atlassian.marketplace.external
package hamlet

import scalaz._
import scalaz.effect.IO

trait DeriveHamletCache[B, A] extends HamletCache[B] {
  def A: HamletCache[A]
  def derive: B => A
  def findProductByKey(key: String, makeLiveCall: IO[ServiceResult[Option[HamsProduct]]]): Kleisli[IO, B, Option[HamsProduct]] = Kleisli { b =>
    A.findProductByKey(key, makeLiveCall).run(derive(b))
  }
  def findPricingByKey(key: String, all: Boolean,
    makeLiveCall: IO[ServiceResult[Option[HamsPricing]]]): Kleisli[IO, B, Option[HamsPricing]] = Kleisli { b =>
      A.findPricingByKey(key, all, makeLiveCall).run(derive(b))
    }
  def updateAddOn(addOn: HamsAddOn): Kleisli[IO, B, Unit] = Kleisli { b =>
    A.updateAddOn(addOn).run(derive(b))  
  }
  def findCustomerLicenses(queryString: String, makeLiveCall: IO[ServiceResult[List[HamsCustomerLicense]]]): Kleisli[IO, B, List[HamsCustomerLicense]] = Kleisli { b =>
    A.findCustomerLicenses(queryString, makeLiveCall).run(derive(b))
  }
}

object DeriveHamletCache {
  /**
   * The HamletCache for A must be in implicit scope. For example, with HamletCacheImpl in scope,
   * any B that can supply a HamletCacheContext reuses that context's caches.
   */
  def apply[A, B](f: B => A)(implicit A0: HamletCache[A]): HamletCache[B] = new DeriveHamletCache[B, A] {
    val A = A0
    val derive = f
  }
}
