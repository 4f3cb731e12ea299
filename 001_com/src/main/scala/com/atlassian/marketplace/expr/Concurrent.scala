/*
 * Defines Free-monad instructions for forking a program and for creating, reading and writing
 * channels. Smart constructors inject each instruction into a larger functor F through :<: and
 * suspend it. Each instruction carries its continuation, and the Functor instances map only over
 * that continuation so Free can chain later steps.
 */
package com.atlassian.marketplace.expr

import scalaz._
import scalaz.concurrent._
import scalaz.std.function._
import scalaz.syntax.compose._

sealed case class ForkExpr[F[+_], +A](f: Free[F, Unit], a: A)

object ForkExpr {
  def fork[F[+_], A](f: Free[F, Unit])(implicit FF: Functor[F], FG: ({ type λ[α] = ForkExpr[F, α] })#λ :<: F): Free[F, Unit] =
    // The continuation is Return(()), so the forking program resumes at once with unit.
    Free.Suspend[F, Unit](FG.inj(ForkExpr(f, Free.Return[F, Unit](()))))

  implicit def ForkExprFunctor[F[+_]] : Functor[({ type λ[α] = ForkExpr[F, α] })#λ] =
    new Functor[({ type λ[α] = ForkExpr[F, α] })#λ] {
      // Only the continuation changes; the forked program f is kept as is.
      def map[A,B](e: ForkExpr[F, A])(f: A => B) = e.copy(a = f(e.a))
    }
}

/*
 * Some simple pi-calculus-like concurrency using Scalaz's underlying primitives.
 */

sealed trait ChanExpr[+A]

object ChanExpr {
  def newChan[F[+_], A](implicit FF: Functor[F], FG: ChanExpr :<: F): Free[F, Chan[A]] =
    // The continuation wraps whatever channel is supplied in Return, ending this step with it.
    Free.Suspend[F, Chan[A]](FG.inj(NewChan[A, Free[F, Chan[A]]](ch => Free.Return[F, Chan[A]](ch))))

  def readChan[F[+_], A](ch: Chan[A])(implicit FF: Functor[F], FG: ChanExpr :<: F): Free[F, A] =
    Free.Suspend[F, A](FG.inj(ReadChan(ch, { o: A => Free.Return[F, A](o) })))

  def writeChan[F[+_], A](ch: Chan[A], a: A)(implicit FF: Functor[F], FG: ChanExpr :<: F): Free[F, Unit] =
    Free.Suspend[F, Unit](FG.inj(WriteChan(ch, a, Free.Return[F, Unit](()))))

  implicit lazy val ChanExprFunctor: Functor[ChanExpr] = new Functor[ChanExpr] {
    def map[A, B](e: ChanExpr[A])(f: A => B) = e match {
      // f ⋘ g composes f after g, so the continuation's result is then passed through f.
      case z @ NewChan(g) => z.copy(f = f ⋘ g)
      case z @ ReadChan(_, g) => z.copy(f = f ⋘ g)
      // Writing has a ready value as continuation, so f applies to it directly.
      case z @ WriteChan(_, _, a) => z.copy(b = f(a))
    }
  }
}

sealed case class NewChan[A, B](f: Chan[A] => B) extends ChanExpr[B]
sealed case class ReadChan[A, B](c: Chan[A], f: A => B) extends ChanExpr[B]
sealed case class WriteChan[A, B](c: Chan[A], a: A, b: B) extends ChanExpr[B]
