/*
 * Interprets a free-monad program of category operations over an immutable map, threading the map
 * and a next-id counter through recursive calls and returning the result with the final state.
 */
package com.atlassian.marketplace.expr.eval.inmemory

import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model.Category

import scala.util.Random
import scalaz._

/**
 * CategoryExprEval is an Expr evaluator that implements category operations by storing categories
 * in-memory.
 */
object CategoryExprEval {
  def apply[A](a: Free[CategoryExpr, A], cs: Map[Long, Category], nid: Long): (A, Map[Long, Category], Long) =
    a.resume match {
      case -\/(CreateCategory(f, g)) =>
        val cid = Category.Id(nid)
        val c = f(cid)
        apply(g(c), cs + (cid -> c), nid + 1)

      case -\/(FindAllCategories(o, f)) =>
        apply(f(order(cs.values.toStream, o)), cs, nid)

      case \/-(b) => (b, cs, nid)
    }

  private def order(cs: Stream[Category], order: CategoryOrder): Stream[Category] = order match {
    // Random ordering shuffles the stored categories on each lookup; every other order returns
    // them in map value order unchanged.
    case CategoryOrder.Random => Random.shuffle(cs)
    case _ => cs
  }
}
