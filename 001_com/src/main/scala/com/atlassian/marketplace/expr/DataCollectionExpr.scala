/*
 * Defines the analytics data-collection operations as a functor, so programs can be built as
 * scalaz Free values and run later by an interpreter. Each operation carries the rest of the
 * program. RecordAuditEvent holds an event and its next step, while every lookup or count case
 * holds a function from the fetched result to the next step. The Functor instance lets Free chain
 * these steps. The helper methods lift single operations into Free for any larger functor F
 * reached through an Injection. DataCollectionExprLaw states record-then-read properties against
 * which an interpreter's evaluation function is checked.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model.stats._
import scalaz.{Free, Functor, Id, Traverse}
import scalaz.std.stream._
import scalaz.syntax.equal._
import scalaz.syntax.functor._

/**
 * A tagged union type (GADT) specifying all possible analytics data collection operations.
 * The type parameters of each constructor represent the continuation(s) of the operation;
 * an operation that returns a value takes a function of that value as a parameter.
 * See DataCollectionExprLaw for a specification of the intended behavior of this whole class for
 * any possible operation.
 */
trait DataCollectionExpr[+A]

/**
 * Companion object of type class instances and convenience methods for DataCollectionExpr. See DataCollectionExpr
 * for details on how this DSL works.
 */
object DataCollectionExpr {
  /**
   * Implementation of the Functor type class for DataCollectionExpr[A].
   */
  implicit val DataCollectionExprFunctor: Functor[DataCollectionExpr] =
    // Free needs this instance to bind steps, because binding maps over the pending continuation
    // of a suspended operation.
    new Functor[DataCollectionExpr] {
      // Only the continuation changes; the stored event and the operation kind stay as they are.
      // For function continuations, f runs after the original one, so FindAllUpdates(g) mapped
      // with f becomes FindAllUpdates(events => f(g(events))).
      def map[A, B](a: DataCollectionExpr[A])(f: A => B) = {
        a match {
          // RecordAuditEvent stores its next step as a plain value rather than a function, so f is
          // applied to it directly.
          case op: RecordAuditEvent[A] => op.copy(a = f(op.a))
          case op: FindAllUpdates[A] => op.copy(f compose op.f)
          case op: FindAllCompatibilityChecks[A] => op.copy(f compose op.f)
          case op: FindAllPluginDisabled[A] => op.copy(f compose op.f)
          case op: FindAllPluginEnabled[A] => op.copy(f compose op.f)
          case op: FindAllPluginInstalled[A] => op.copy(f compose op.f)
          case op: FindAllPluginUninstalled[A] => op.copy(f compose op.f)
          case op: FindAllPluginEnablementFailures[A] => op.copy(f compose op.f)
          case op: FindAllPluginRequests[A] => op.copy(f compose op.f)
          case op: FindAllPluginRequestsCompleted[A] => op.copy(f compose op.f)
          case op: FindAllPluginRequestsEnablement[A] => op.copy(f compose op.f)
          case op: FindAllUpmPageSources[A] => op.copy(f compose op.f)
          case op: FindAllPostInstalls[A] => op.copy(f compose op.f)
          case op: FindAllPostUpdates[A] => op.copy(f compose op.f)
          case op: FindAllPluginReview[A] => op.copy(f compose op.f)
          case op: FindAllPluginWatch[A] => op.copy(f compose op.f)
          case op: FindAllPluginUnwatch[A] => op.copy(f compose op.f)
          case op: FindAllMarketplaceButtons[A] => op.copy(f compose op.f)
          // The trait is not sealed and there is no default case. A constructor added without a
          // matching case here compiles, but it fails with a MatchError the first time Free maps
          // over it.
          case op: InstallCount[A] => op.copy(f compose op.f)
        }
      }
    }

  /**
   * Lifts an atomic record operation into the Free monad. This implementation is generalized to any arbitrary
   * type constructor G[_] that can be traversed.
   * @param es a collection of one or more event objects
   * @tparam F the DSL type
   * @tparam G the collection type
   * @return a DSL expression
   */
  def recordAuditEventG[F[+_], G[_]](es: G[PluginAuditEvent])(implicit FF: Functor[F],
      FG: Injection[DataCollectionExpr, F], G: Traverse[G]): Free[F, Unit] =
    // Each event becomes a one-step Suspend whose continuation is Return(()). Sequencing over G
    // chains those steps in G's traversal order and yields a G of units, which the trailing map
    // collapses to Unit. For three events this gives three RecordAuditEvent steps in order. An
    // empty G gives a program that records nothing and just returns ().
    G.sequence[({type l[x] = Free[F, x]})#l, Unit](es.map(e =>
      Free.Suspend[F, Unit](FG.inj(RecordAuditEvent[Free[F, Unit]](e, Free.Return[F, Unit](())))): Free[F, Unit]))
      .map(_ => ())

  /**
   * Lifts an atomic record operation into the Free monad.
   * @param event an event object
   * @tparam F the DSL type
   * @return a DSL expression
   */
  def recordAuditEvent[F[+_]](event: PluginAuditEvent)(implicit FF: Functor[F],
      FG: Injection[DataCollectionExpr, F]): Free[F, Unit] =
    // With G as Id the collection is the single event itself, so the sequence produces exactly one
    // RecordAuditEvent step.
    recordAuditEventG[F, scalaz.Id.Id](event)(FF, FG, scalaz.idInstance)

  /**
   * Lifts an InstallCount operation into the Free monad.
   * @tparam F the DSL type
   * @return a DSL expression
   */
  def pluginsPerInstallCount[F[+_]](implicit FF: Functor[F], FG: Injection[DataCollectionExpr, F]): Free[F, Long] =
    // The continuation wraps whatever count the interpreter supplies in Return, so the program's
    // result is that Long unchanged.
    Free.Suspend[F, Long](FG.inj(InstallCount[Free[F, Long]](count => Free.Return[F, Long](count))))

  /**
   * These properties should be satisfied by any interpreter of DataCollectionExpr[A].
   */
  trait DataCollectionExprLaw {
    /**
     * An evaluator runs a whole program over DataCollectionExpr alone and returns its result; the
     * laws pass Boolean programs and expect true.
     */
    type Eval[A] = Free[DataCollectionExpr, A] => A

    /**
     * The program records e and then reads back all update events, comparing them with scalaz
     * Equal. It yields true only if the lookup returns exactly one element equal to e. So the
     * evaluator must start each run with no update events stored, and it must route a recorded
     * UpdateEvent to FindAllUpdates.
     */
    def updateEventRecorded(eval: Eval[Boolean], e: UpdateEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        // The Return continuation hands the fetched stream straight to the for-comprehension as
        // es.
        es <- Free.Suspend[DataCollectionExpr, Stream[UpdateEvent]](FindAllUpdates(events =>
          Free.Return[DataCollectionExpr, Stream[UpdateEvent]](events)))
      } yield Stream(e) === es)

    /**
     * Same shape as the update law; the recorded CompatibilityCheckEvent must come back alone from
     * FindAllCompatibilityChecks.
     */
    def compatibilityCheckEventRecorded(eval: Eval[Boolean], e: CompatibilityCheckEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[CompatibilityCheckEvent]](FindAllCompatibilityChecks(events =>
          Free.Return[DataCollectionExpr, Stream[CompatibilityCheckEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded PluginDisabledEvent must come back alone from FindAllPluginDisabled.
     */
    def disabledEventRecorded(eval: Eval[Boolean], e: PluginDisabledEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[PluginDisabledEvent]](FindAllPluginDisabled(events =>
          Free.Return[DataCollectionExpr, Stream[PluginDisabledEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded PluginEnabledEvent must come back alone from FindAllPluginEnabled.
     */
    def enabledEventRecorded(eval: Eval[Boolean], e: PluginEnabledEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[PluginEnabledEvent]](FindAllPluginEnabled(events =>
          Free.Return[DataCollectionExpr, Stream[PluginEnabledEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded PluginInstalledEvent must come back alone from FindAllPluginInstalled.
     */
    def installedEventRecorded(eval: Eval[Boolean], e: PluginInstalledEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[PluginInstalledEvent]](FindAllPluginInstalled(events =>
          Free.Return[DataCollectionExpr, Stream[PluginInstalledEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded PluginUninstalledEvent must come back alone from FindAllPluginUninstalled.
     */
    def uninstalledEventRecorded(eval: Eval[Boolean], e: PluginUninstalledEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[PluginUninstalledEvent]](FindAllPluginUninstalled(events =>
          Free.Return[DataCollectionExpr, Stream[PluginUninstalledEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded PluginEnablementFailureEvent must come back alone from
     * FindAllPluginEnablementFailures.
     */
    def enablementFailureEventRecorded(eval: Eval[Boolean], e: PluginEnablementFailureEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[PluginEnablementFailureEvent]](FindAllPluginEnablementFailures(events =>
          Free.Return[DataCollectionExpr, Stream[PluginEnablementFailureEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded PluginRequestedEvent must come back alone from FindAllPluginRequests.
     */
    def requestedEventRecorded(eval: Eval[Boolean], e: PluginRequestedEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[PluginRequestedEvent]](FindAllPluginRequests(events =>
          Free.Return[DataCollectionExpr, Stream[PluginRequestedEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded PluginRequestCompletedEvent must come back alone from
     * FindAllPluginRequestsCompleted.
     */
    def requestCompletedEventRecorded(eval: Eval[Boolean], e: PluginRequestCompletedEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[PluginRequestCompletedEvent]](FindAllPluginRequestsCompleted(events =>
          Free.Return[DataCollectionExpr, Stream[PluginRequestCompletedEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded PluginRequestsEnablementEvent must come back alone from
     * FindAllPluginRequestsEnablement.
     */
    def requestsEnablementEventRecorded(eval: Eval[Boolean], e: PluginRequestsEnablementEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[PluginRequestsEnablementEvent]](FindAllPluginRequestsEnablement(events =>
          Free.Return[DataCollectionExpr, Stream[PluginRequestsEnablementEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded UpmPageSourceEvent must come back alone from FindAllUpmPageSources.
     */
    def upmPageSourceEventRecorded(eval: Eval[Boolean], e: UpmPageSourceEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[UpmPageSourceEvent]](FindAllUpmPageSources(events =>
          Free.Return[DataCollectionExpr, Stream[UpmPageSourceEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded PostInstallEvent must come back alone from FindAllPostInstalls.
     */
    def postInstallEventRecorded(eval: Eval[Boolean], e: PostInstallEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[PostInstallEvent]](FindAllPostInstalls(events =>
          Free.Return[DataCollectionExpr, Stream[PostInstallEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded PostUpdateEvent must come back alone from FindAllPostUpdates.
     */
    def postUpdateEventRecorded(eval: Eval[Boolean], e: PostUpdateEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[PostUpdateEvent]](FindAllPostUpdates(events =>
          Free.Return[DataCollectionExpr, Stream[PostUpdateEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded PluginReviewEvent must come back alone from FindAllPluginReview.
     */
    def pluginReviewEventRecorded(eval: Eval[Boolean], e: PluginReviewEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[PluginReviewEvent]](FindAllPluginReview(events =>
          Free.Return[DataCollectionExpr, Stream[PluginReviewEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded PluginWatchEvent must come back alone from FindAllPluginWatch.
     */
    def pluginWatchEventRecorded(eval: Eval[Boolean], e: PluginWatchEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[PluginWatchEvent]](FindAllPluginWatch(events =>
          Free.Return[DataCollectionExpr, Stream[PluginWatchEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded PluginUnwatchEvent must come back alone from FindAllPluginUnwatch.
     */
    def pluginUnwatchEventRecorded(eval: Eval[Boolean], e: PluginUnwatchEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[PluginUnwatchEvent]](FindAllPluginUnwatch(events =>
          Free.Return[DataCollectionExpr, Stream[PluginUnwatchEvent]](events)))
      } yield Stream(e) === es)

    /**
     * A recorded MarketplaceButtonEvent must come back alone from FindAllMarketplaceButtons.
     */
    def marketplaceButtonEventRecorded(eval: Eval[Boolean], e: MarketplaceButtonEvent) =
      eval(for {
        _ <- recordAuditEvent[DataCollectionExpr](e)
        es <- Free.Suspend[DataCollectionExpr, Stream[MarketplaceButtonEvent]](FindAllMarketplaceButtons(events =>
          Free.Return[DataCollectionExpr, Stream[MarketplaceButtonEvent]](events)))
      } yield Stream(e) === es)
  }

  /**
   * Since the law trait has no abstract members, this empty instance lets callers invoke the laws
   * without subclassing.
   */
  val dataCollectionLaw = new DataCollectionExprLaw {}
}
