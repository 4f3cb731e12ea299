/*
 * Runs a Free program of marketing-label instructions against an in-memory map, resuming one step
 * at a time and recursing with the updated map and next-id counter, then returns the final value
 * together with both.
 */
package com.atlassian.marketplace.expr.eval.inmemory

import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model._
import scalaz.{Free, -\/, \/-}

object MarketingLabelExprEval {
  import Free._

  // Defines the effect of evaluating MarketingLabelExpr expressions on a materialized set of MarketingLabel
  @annotation.tailrec
  def apply[A](program: Free[MarketingLabelExpr, A],
               ls: Map[MarketingLabel.Id, MarketingLabel],
               nid: Long): (A, Map[MarketingLabel.Id, MarketingLabel], Long) = {
    program.resume match {
      case \/-(a) => (a, ls, nid)

      // The counter supplies the new id and then advances: nid 5 yields Id(5), and the rest of the
      // program runs with 6.
      case -\/(CreateMarketingLabel(f, g)) =>
        val lid = MarketingLabel.Id(nid)
        val l = f(lid)
        val p = g(l)
        apply(p, ls + (lid -> l), nid + 1)

      // Stores the result under the old label's id, whether or not that id is already in the map.
      case -\/(UpdateMarketingLabel(o, f, g)) =>
        val n = f(o)
        val p = g(n)
        apply(p, ls + (o._id -> n), nid)

      // Copies the stored label rather than the one passed in; an unknown id passes None on and
      // leaves the map unchanged.
      case -\/(UpdateMarketingLabelImage(l, i, f)) =>
        ls.get(l._id) match {
          case Some(l) =>
            val n = l.copy(image = i)
            val p = f(Some(n))
            apply(p, ls + (l._id -> n), nid)
          case None =>
            val p = f(None)
            apply(p, ls, nid)
        }

      // Matches by name and removes only the first hit; with no match the map is left unchanged.
      case -\/(DeleteMarketingLabel(key, p)) =>
        ls.values.find(_.name == key) match {
          case Some(l) => apply(p, ls - l._id, nid)
          case None => apply(p, ls, nid)
        }

      case -\/(FindOneMarketingLabel(i, f)) =>
        i match {
          case Left(id) => apply(f(ls.get(MarketingLabel.Id(id))), ls, nid)
          case Right(k) => apply(f(ls.values.find(_.name == k)), ls, nid)
        }

      case -\/(FindAllMarketingLabels(f)) => apply(f(ls.values.toStream), ls, nid)
    }
  }
}
