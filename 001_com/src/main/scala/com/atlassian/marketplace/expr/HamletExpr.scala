/*
 * Defines the covariant instruction type for the Hamlet requests and its scalaz Functor. Each
 * instruction holds its request data and a continuation that turns the service's reply into the
 * next value A.
 */
package com.atlassian.marketplace.expr

import scalaz.Functor

trait HamletExpr[+A]

object HamletExpr {
  implicit val HamletExprFunctor: Functor[HamletExpr] = new Functor[HamletExpr] {
    // Mapping keeps the request data and composes f after the stored continuation, so f runs on
    // the continuation's result; a new instruction type needs its own case here, or map fails with
    // a MatchError.
    def map[A, B](a: HamletExpr[A])(f: A => B): HamletExpr[B] = a match {
      case FindHamsVendorById(id, g) => FindHamsVendorById(id, f compose g)
      case CreateHamsVendor(v, g) => CreateHamsVendor(v, f compose g)
      case UpdateHamsVendor(v, g) => UpdateHamsVendor(v, f compose g)
      case GetHamsVendorLicenseReport(id, g) => GetHamsVendorLicenseReport(id, f compose g)
      case FindHamsProductByKey(key, g) => FindHamsProductByKey(key, f compose g)
      case FindHamsPricingByKey(key, g) => FindHamsPricingByKey(key, f compose g)
      case CreateHamsAddOn(addOn, g) => CreateHamsAddOn(addOn, f compose g)
      case UpdateHamsAddOn(addOn, g) => UpdateHamsAddOn(addOn, f compose g)
      case DisableHamsAddOn(key, g) => DisableHamsAddOn(key, f compose g)
      case EnableHamsAddOn(key, g) => EnableHamsAddOn(key, f compose g)
    }
  }
}
