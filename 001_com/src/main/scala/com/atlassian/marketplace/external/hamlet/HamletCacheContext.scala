/*
 * Holds three size-bounded LRU maps for products, pricing and customer-license searches, and
 * supplies the implicit cache implementation that reads and fills them. Each find reads the
 * context's map and keeps an entry only if it is younger than the configured maximum age.
 * Otherwise it runs the live call and stores the result, stamped with the current time. All
 * operations are Kleisli arrows over IO that take the context, so a context must be created with
 * init or withHamletCacheContext and passed in to run them. updateAddOn flushes the product and
 * pricing entries for one add-on.
 */
package com.atlassian.marketplace.external
package hamlet

import com.atlassian.marketplace.external._
import com.atlassian.marketplace.{liftK, pointK}
import net.liftweb.common.LRUMap
import org.scala_tools.time.Imports._
import scalaz._
import Scalaz._
import scalaz.effect.IO

case class HamletCacheContext(config: HamletCacheConfig)
{
  // initialize the caches
  val productCache = new LRUMap[String, ProductCacheValue](config.cacheMaxSize)
  val priceCache = new LRUMap[PricingCacheKey, PricingCacheValue](config.cacheMaxSize)
  val customerLicenseCache = new LRUMap[String, CustomerLicenseCacheValue](config.cacheMaxSize)
}

object HamletCacheContext
{
  type HamsCacheContextState[A] = Kleisli[IO, HamletCacheContext, A]
  
  def init(config: HamletCacheConfig): IO[HamletCacheContext] = IO { HamletCacheContext(config) }

  /**
   * Creates a fresh, empty context on each call and passes it to f, so separate calls never share
   * cached entries.
   */
  def withHamletCacheContext[A](config: HamletCacheConfig)(f: HamletCacheContext => IO[A]) =
    init(config).flatMap[A](f)

  implicit val HamletCacheImpl: HamletCache[HamletCacheContext] =
    new HamletCache[HamletCacheContext] {
      private val cacheMaxAge: HamsCacheContextState[Duration] =
        // Converts the configured minutes into a Duration and lifts it from Id into IO, so it can
        // be combined in the for-comprehensions below.
        Kleisli[Id.Id, HamletCacheContext, Duration](c => c.config.cacheMaxAgeMinutes.minutes).mapK(_.point[IO])

      private val productCache: HamsCacheContextState[LRUMap[String, ProductCacheValue]] =
        Kleisli[Id.Id, HamletCacheContext, LRUMap[String, ProductCacheValue]](_.productCache).mapK(_.point[IO])

      private val priceCache: HamsCacheContextState[LRUMap[PricingCacheKey, PricingCacheValue]] =
        Kleisli[Id.Id, HamletCacheContext, LRUMap[PricingCacheKey, PricingCacheValue]](_.priceCache).mapK(_.point[IO])

      private val customerLicenseCache: HamsCacheContextState[LRUMap[String, CustomerLicenseCacheValue]] =
        Kleisli[Id.Id, HamletCacheContext, LRUMap[String, CustomerLicenseCacheValue]](_.customerLicenseCache).mapK(_.point[IO])

      private def updateProductCache(key: String, result: IO[ServiceResult[Option[HamsProduct]]]) = for {
        // A failed result and a None both become None, and neither is stored, so the next lookup
        // for this key calls the live service again.
        value <- liftK(result).map(_.toOption.flatMap(identity))
        cache <- productCache
        _ = value foreach { v => cache(key) = ProductCacheValue(DateTime.now, v) }
      } yield value

      private def updatePriceCache(key: PricingCacheKey, result: IO[ServiceResult[Option[HamsPricing]]]) = for {
        value <- liftK(result).map(_.toOption.flatMap(identity))
        cache <- priceCache
        _ = value foreach { v => cache(key) = PricingCacheValue(DateTime.now, v) }
      } yield value

      private def updateCustomerLicenseCache(queryString: String, result: IO[ServiceResult[List[HamsCustomerLicense]]]) = for {
        // Unlike the product and pricing caches, a failed search is stored as an empty list and
        // served from the cache until it ages out.
        value <- liftK(result).map(_.toOption.getOrElse(Nil))
        cache <- customerLicenseCache
        _ = cache(queryString) = CustomerLicenseCacheValue(DateTime.now, value)
      } yield value

      private def findInCache[K, V <: CacheValue](cache: LRUMap[K, V], key: K): HamsCacheContextState[Option[V]] = for {
        maxAge <- cacheMaxAge
      } yield cache.get(key).filter(v => (v.time to DateTime.now).toDuration < maxAge).toOption

      def findProductByKey(key: String, makeLiveCall: IO[ServiceResult[Option[HamsProduct]]]) = for {
        cache <- productCache
        cacheResult <- findInCache(cache, key)
        r <- cacheResult.cata[HamsCacheContextState[Option[HamsProduct]]] (
          some = v => pointK(v.value.some),
          none = updateProductCache(key, makeLiveCall)
        )
      } yield r

      def findPricingByKey(key: String, all: Boolean = false,
                           makeLiveCall: IO[ServiceResult[Option[HamsPricing]]]) = for {
        cache <- priceCache
        cacheResult <- findInCache(cache, PricingCacheKey(key, all))
        r <- cacheResult.cata[HamsCacheContextState[Option[HamsPricing]]] (
          some = v => pointK(v.value.some),
          none = updatePriceCache(PricingCacheKey(key, all), makeLiveCall)
        )
      } yield r
      
      def updateAddOn(addOn: HamsAddOn) = for {
        prices <- priceCache
        products <- productCache
        // Both values of the all flag are removed, because either pricing variant may be cached
        // for this key.
        _ = prices - PricingCacheKey(addOn.key, true)
        _ = prices - PricingCacheKey(addOn.key, false)
        _ = products - addOn.key
      } yield ()

      def findCustomerLicenses(queryString: String, makeLiveCall: IO[ServiceResult[List[HamsCustomerLicense]]]) = for {
        cache <- customerLicenseCache
        cacheResult <- findInCache(cache, queryString)
        r <- cacheResult.cata[HamsCacheContextState[List[HamsCustomerLicense]]] (
          some = v => pointK(v.value),
          none = updateCustomerLicenseCache(queryString, makeLiveCall)
        )
      } yield r
    }
}
