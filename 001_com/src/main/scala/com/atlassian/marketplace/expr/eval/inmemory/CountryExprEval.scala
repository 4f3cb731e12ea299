/*
 * Interprets a free-monad program of country operations over an immutable map, threading the map
 * and a next-id counter through recursive calls until the program yields its result.
 */
package com.atlassian.marketplace.expr.eval.inmemory

import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model.Country

import scalaz._

/**
 * CountryExprEval is an Expr evaluator that implements country operations by storing countries
 * in-memory.
 */
object CountryExprEval {
  def apply[A](a: Free[CountryExpr, A], cs: Map[Long, Country], nid: Long): (A, Map[Long, Country], Long) =
    a.resume match {
      case -\/(CreateCountry(f, g)) =>
        val cid = Country.Id(nid)
        val c = f(cid)
        // Creating with nid 3 stores the country under Id(3) and continues with 4.
        apply(g(c), cs + (cid -> c), nid + 1)

      case -\/(FindOneCountry(id, f)) =>
        apply(f(cs.get(id)), cs, nid)

      case -\/(FindAllCountries(f)) =>
        apply(f(cs.values.toStream), cs, nid)

      case \/-(b) => (b, cs, nid)
    }
}
