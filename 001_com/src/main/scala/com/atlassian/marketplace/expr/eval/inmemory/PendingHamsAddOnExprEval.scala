/*
 * Interprets pending add-on instructions over a map keyed by id, threading a counter that only
 * creation advances, and returns the final value with the map and counter.
 */
package com.atlassian.marketplace.expr.eval.inmemory

import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model._
import scalaz.{Free, -\/, \/-}

object PendingHamsAddOnExprEval {
  import Free._

  // Defines the effect of evaluating PendingHamsAddOnExpr expressions on a materialized set of PendingHamsAddOn.
  @annotation.tailrec
  def apply[A](e: Free[PendingHamsAddOnExpr, A],
               ps: Map[PendingHamsAddOn.Id, PendingHamsAddOn],
               nid: Long): (A, Map[PendingHamsAddOn.Id, PendingHamsAddOn], Long) = {
    e.resume match {
      case \/-(b) => (b, ps, nid)

      case -\/(CreatePendingHamsAddOn(f, g)) =>
        val pid = PendingHamsAddOn.Id(nid)
        val p = f(pid)
        apply(g(p), ps + (pid -> p), nid + 1)

      case -\/(UpdatePendingHamsAddOn(o, f, g)) =>
        val n = f(o)
        // The old value's _id is wrapped in an Id to form the key, and the entry is written even
        // if that key is absent.
        apply(g(n), ps + (PendingHamsAddOn.Id(o._id) -> n), nid)

      case -\/(FindOnePendingHamsAddOn(i, f)) =>
        i match {
          case Left(id) => apply(f(ps.get(PendingHamsAddOn.Id(id))), ps, nid)
          // A Right key is compared with the nested add-on's key, and the first match wins.
          case Right(k) => apply(f(ps.values.find(_.addOn.key == k)), ps, nid)
        }
    }
  }
}
