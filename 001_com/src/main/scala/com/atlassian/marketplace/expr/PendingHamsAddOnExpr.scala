package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._
import scalaz.{Functor, Free, Traverse, OptionT}
import scalaz.std.function.function1Instance
import scalaz.std.option.{some, optionEqual}
import scalaz.syntax.compose._
import scalaz.syntax.equal._
import Free._

/**
 * A Free monad expression type for the PendingHamsAddOn data store.
 *
 * Values of this type can be constructed using our smart constructors, and then interpreted by an
 * interpreter.
 */
trait PendingHamsAddOnExpr[+A]

object PendingHamsAddOnExpr {
  // Smart constructors

  def createPendingHamsAddOnG[F[+_], G[_]](fs: G[Long => PendingHamsAddOn])
      (implicit ff: Functor[F], fg: Injection[PendingHamsAddOnExpr, F], traverse: Traverse[G]): Free[F, G[PendingHamsAddOn]] = {
    // Each function becomes one create step that returns its result. sequence runs the steps in
    // G's traversal order, and an empty G creates nothing.
    traverse.sequence[({type λ[+α] = Free[F, α]})#λ, PendingHamsAddOn](traverse.map(fs)(f => Suspend[F, PendingHamsAddOn](fg.inj(CreatePendingHamsAddOn(f, (o: PendingHamsAddOn) => Return[F, PendingHamsAddOn](o))))))
  }

  def createPendingHamsAddOn[F[+_]](f: Long => PendingHamsAddOn)
                                  (implicit ff: Functor[F], fg: Injection[PendingHamsAddOnExpr, F]): Free[F, PendingHamsAddOn] =
    // With scalaz.Id, G[A] is just A, so this builds exactly one create step.
    createPendingHamsAddOnG[F, scalaz.Id.Id](f)

  def updatePendingHamsAddOn[F[+_]](o: PendingHamsAddOn, f: PendingHamsAddOn => PendingHamsAddOn)
                                  (implicit ff: Functor[F], fg: Injection[PendingHamsAddOnExpr, F]): Free[F, PendingHamsAddOn] =
    Suspend(fg.inj(UpdatePendingHamsAddOn(o, f, (o: PendingHamsAddOn) => Return(o))))

  def findPendingHamsAddOnById[F[+_]](id: Long)
                               (implicit ff: Functor[F], fg: Injection[PendingHamsAddOnExpr, F]): OptionT[({type λ[+α] = Free[F, α]})#λ, PendingHamsAddOn] =
    // OptionT lets lookups chain and stop at the first missing record. run gives back the plain
    // Option.
    OptionT[({type λ[+α] = Free[F, α]})#λ, PendingHamsAddOn](
      Suspend(fg.inj(FindOnePendingHamsAddOn(Left(id), (o: Option[PendingHamsAddOn]) => Return(o)))))

  def findPendingHamsAddOnByKey[F[+_]](key: String)
                               (implicit ff: Functor[F], fg: Injection[PendingHamsAddOnExpr, F]): OptionT[({type λ[+α] = Free[F, α]})#λ, PendingHamsAddOn] =
    OptionT[({type λ[+α] = Free[F, α]})#λ, PendingHamsAddOn](
      Suspend(fg.inj(FindOnePendingHamsAddOn(Right(key), (o: Option[PendingHamsAddOn]) => Return(o)))))

  /**
   * Laws that must be obeyed by any `PendingHamsAddOnExpr` implementation.
   */
  trait PendingHamsAddOnExprLaw {
    /**
     * After creating an add-on, querying it by ID returns the created one.
     */
    def created(eval: Free[PendingHamsAddOnExpr, Boolean] => Boolean)(f: Long => PendingHamsAddOn) =
      eval(
        for {
          l1 <- createPendingHamsAddOn[PendingHamsAddOnExpr](f)
          l2 <- findPendingHamsAddOnById[PendingHamsAddOnExpr](l1._id).run
        } yield some(l1) === l2)
    /**
     * After updating an add-on, querying it by ID returns the updated one.
     */
    def updated(eval: Free[PendingHamsAddOnExpr, Boolean] => Boolean)(f: Long => PendingHamsAddOn)(g: PendingHamsAddOn => PendingHamsAddOn) =
      eval(
        for {
          l1 <- createPendingHamsAddOn[PendingHamsAddOnExpr](f)
          // The law compares against l2, the value update returned, not against g(l1).
          l2 <- updatePendingHamsAddOn[PendingHamsAddOnExpr](l1, g)
          l3 <- findPendingHamsAddOnById[PendingHamsAddOnExpr](l1._id).run
        } yield some(l2) === l3)

    /**
     * After creating an add-on, querying it by key returns the created one.
     */
    def foundByKey(eval: Free[PendingHamsAddOnExpr, Boolean] => Boolean)(f: Long => PendingHamsAddOn) =
      eval(
        for {
          p1 <- createPendingHamsAddOn[PendingHamsAddOnExpr](f)
          p2 <- findPendingHamsAddOnByKey[PendingHamsAddOnExpr](p1.addOn.key).run
        } yield some(p1) === p2)
  }
  lazy val pendingHamsAddOnLaw = new PendingHamsAddOnExprLaw {}

  /**
   * Functor instance for PendingHamsAddOnExpr, needed to build the free monad over it.
   */
  implicit lazy val PendingHamsAddOnExprFunctor: Functor[PendingHamsAddOnExpr] = new Functor[PendingHamsAddOnExpr] {
    def map[A,B](e: PendingHamsAddOnExpr[A])(f: A => B) = e match {
      // f ⋘ g means f after g, so mapping only extends the continuation and keeps the payload. The
      // trait is not sealed, so any other subtype fails here with a MatchError, and new
      // expressions need a case.
      case e1 @ CreatePendingHamsAddOn(_, _)             => e1.copy(g = f ⋘ e1.g)
      case e1 @ UpdatePendingHamsAddOn(_, _, _)          => e1.copy(g = f ⋘ e1.g)
      case e1 @ FindOnePendingHamsAddOn(_, _)            => e1.copy(f = f ⋘ e1.f)
    }
  }
}
