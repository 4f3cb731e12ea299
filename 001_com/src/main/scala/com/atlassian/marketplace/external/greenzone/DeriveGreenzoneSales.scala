package com.atlassian.marketplace.external.greenzone

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.external.ServiceError

import scalaz._
import scalaz.effect.IO

/**
 * Adapts an instance for context A to context B by mapping each B to an A.
 */
trait DeriveGreenzoneSales[B, A] extends GreenzoneSales[B] {
  def A: GreenzoneSales[A]
  def derive: B => A

  def findSales(sq: SaleQuery, bounds: QueryBounds = QueryBounds.default): Kleisli[IO, B, Validation[ServiceError, Cursor[PluginSale]]] =
    // derive is applied each time the Kleisli is run, not when findSales builds it.
    Kleisli { b: B => A.findSales(sq, bounds).run(derive(b)) }
}

object DeriveGreenzoneSales {

  /** Provides a derived implementation of the [[GreenzoneSales]] typeclass, given another implementation
    * plus a function for deriving the latter's context type from the former's.
    */
  def apply[A, B](f: B => A)(implicit A0: GreenzoneSales[A]): GreenzoneSales[B] = new DeriveGreenzoneSales[B, A] {
    val A = A0
    val derive = f
  }
}
