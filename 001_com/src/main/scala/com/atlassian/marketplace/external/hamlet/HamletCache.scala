package com.atlassian.marketplace.external.hamlet

import com.atlassian.marketplace.external._
import scalaz._
import scalaz.effect.IO

/**
 * A type class for the HAML client cache, which caches HAML entities and certain other argument/response
 * combinations used in HAML methods. The efficiency of this depends on the underlying implementation of
 * the type used for C; since most implementations will be backed by something with IO side effects, the
 * lookup and update methods are defined as IO-wrapped actions using scalaz Kleisli composition.
 *
 *  (IO[B])  A => B    IO[C => C]  C => (C, ())
 * ---------------    ---------------------------
 * A => IO[C => B]    C => (C, IO[B])
 *
 * (by analogy to the State monad)
 *
 *                 (IO[Boolean[)  (IO[B])  Boolean => A => B   IO[C => C]  C => (C, (Boolean, A))
 *                 ------------  --------------------------- -----------------------------------
 * Boolean => A    C => (C,         Boolean => A => IO[B]     C => (C, ((Boolean, A) => Boolean))
                        IO[Boolean])
 * ---------------------------     -----------------------------------------------------------
 *        A => IO[C => B]                            A => C => ((Boolean, A) => Boolean, B)
 *
 * (Boolean represents whether there is already a cache entry)
 */
trait HamletCache[C]
{
  /**
   * Returns a Kleisli action in the IO monad that either retrieves the HAML response for the product
   * resource for the given key from the cache if present, or calls makeLiveCall and (if the result
   * contains no error and is not None) adds it to the cache.
   * @param key the product key
   * @param makeLiveCall an IO action that will be invoked if there is no cache hit
   * @return an action in the IO monad that produces Some(product) if found by cache lookup or live call, or
   * None if not found
   */
  def findProductByKey(key: String, makeLiveCall: IO[ServiceResult[Option[HamsProduct]]]):
        // Nothing runs until the Kleisli is given a cache context, and makeLiveCall runs only on a
        // miss. A live None or error is not cached, so the next lookup for that key calls out
        // again.
        Kleisli[IO, C, Option[HamsProduct]]
  
  /**
   * Returns a Kleisli action in the IO monad that either retrieves the HAML response for the pricing
   * resource for the given product key and all ('include historical versions') flag from the cache if
   * present, or calls makeLiveCall and (if the result contains no error and is not None) adds it to the cache.
   * @param key the product key
   * @param all the 'include historical versions' flag
   * @param makeLiveCall an IO action that will be invoked if there is no cache hit
   * @return an action in the IO monad that produces Some(pricing) if found by cache lookup or live call, or
   * None if not found
   */
  def findPricingByKey(key: String, all: Boolean,
                       makeLiveCall: IO[ServiceResult[Option[HamsPricing]]]):
        // Entries are keyed by both key and all, so a result fetched with all=true never answers a
        // request with all=false.
        Kleisli[IO, C, Option[HamsPricing]]
  
  /**
   * Returns a Kleisli action in the IO monad that flushes any product and/or pricing cache entries related
   * to this add-on from the cache.
   * @param addOn an add-on that has been modified
   * @return an action that updates the cache
   */
  def updateAddOn(addOn: HamsAddOn): Kleisli[IO, C, Unit]
  
  /**
   * Returns a Kleisli action in the IO monad that either retrieves the HAML response for the customer
   * licenses search for the given query string from the cache if present, or calls makeLiveCall and adds
   * its result (or an empty list if the result contains an error) to the cache.
   * @param queryString the query string
   * @param makeLiveCall an IO action that will be invoked if there is no cache hit
   * @return an action in the IO monad that produces the search result if found by cache lookup or live call
   */
  def findCustomerLicenses(queryString: String, makeLiveCall: IO[ServiceResult[List[HamsCustomerLicense]]]):
        // Because an error is stored as an empty list, Nil keeps being returned for that query
        // until the entry exceeds the max age or is evicted.
        Kleisli[IO, C, List[HamsCustomerLicense]]
}

object HamletCache
{
  /**
   * Summons the implicit instance; HamletCache[HamletCacheContext] resolves to HamletCacheImpl.
   */
  def apply[C: HamletCache]: HamletCache[C] = implicitly[HamletCache[C]]
}
