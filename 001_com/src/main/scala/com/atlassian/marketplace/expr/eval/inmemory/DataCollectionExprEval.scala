/*
 * Interprets a free-monad program of data collection operations by recording audit events into
 * four immutable lists and answering queries from them. The RecordedEvents value is threaded
 * through recursive calls and returned alongside the program result.
 */
package com.atlassian.marketplace.expr.eval.inmemory

import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model.stats._

import scalaz._

/**
 * DataCollectionExprEval is an Expr evaluator that implements Data Collection operations by storing events
 * in-memory.
 */
object DataCollectionExprEval {

  /**
   * A case class to keep track of what has been recorded so far.
   */
  case class RecordedEvents(
    updates: List[UpdateEvent] = Nil,
    compatChecks: List[CompatibilityCheckEvent] = Nil,
    disabled: List[PluginDisabledEvent] = Nil,
    uninstalled: List[PluginUninstalledEvent] = Nil
  )

  def apply[A](a: Free[DataCollectionExpr, A], es: RecordedEvents): (A, RecordedEvents) =
    a.resume match {
      case -\/(RecordAuditEvent(anyEvent, a)) =>
        // Routes the event to the list for its type by prepending, so with updates u1 then u2
        // recorded, a later FindAllUpdates sees u2 first.
        def addEvent: RecordedEvents = anyEvent match {
          case e: UpdateEvent => es.copy(updates = e :: es.updates)
          case e: CompatibilityCheckEvent => es.copy(compatChecks = e :: es.compatChecks)
          case e: PluginDisabledEvent => es.copy(disabled = e :: es.disabled)
          case e: PluginUninstalledEvent => es.copy(uninstalled = e :: es.uninstalled)
        }
        apply(a, addEvent)
      case -\/(FindAllUpdates(f)) =>
        // Queries leave the recorded events untouched and only pass a stream of the relevant list
        // to the continuation.
        apply(f(es.updates.toStream), es)
      case -\/(FindAllCompatibilityChecks(f)) =>
        apply(f(es.compatChecks.toStream), es)
      case -\/(FindAllPluginDisabled(f)) =>
        apply(f(es.disabled.toStream), es)
      case -\/(FindAllPluginUninstalled(f)) =>
        apply(f(es.uninstalled.toStream), es)
      case \/-(b) => (b, es)
    }
}
