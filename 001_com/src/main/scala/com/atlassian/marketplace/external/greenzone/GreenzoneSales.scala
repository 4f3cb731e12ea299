/*
 * A typeclass that looks up sales for a context C. Because C is contravariant, an instance for a
 * supertype also serves its subtypes, and apply summons the implicit instance in scope.
 */
package com.atlassian.marketplace.external.greenzone

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.external.ServiceError

import scalaz._
import scalaz.effect.IO

trait GreenzoneSales[-C] {
  def findSales(sq: SaleQuery, bounds: QueryBounds = QueryBounds.default): Kleisli[IO, C, Validation[ServiceError, Cursor[PluginSale]]]
}

object GreenzoneSales {
  def apply[C: GreenzoneSales]: GreenzoneSales[C] = implicitly[GreenzoneSales[C]]
}
