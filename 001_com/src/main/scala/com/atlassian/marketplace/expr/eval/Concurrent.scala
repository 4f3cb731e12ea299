/*
 * Interprets fork and channel expressions as IO: a fork folds its sub-program with the given
 * evaluator and runs it on a Strategy before continuing.
 */
package com.atlassian.marketplace.expr
package eval

import scalaz._, concurrent._, effect.IO, syntax.monad._

object ForkExprEval {
  def apply[F[+_], A](eval: F[IO[Unit]] => IO[Unit], e: ForkExpr[F, IO[A]])(implicit S: Strategy,
    FG: ({ type λ[α] = ForkExpr[F, α] })#λ :<: F, F: Functor[F]): IO[A] =
    // runs the forked program on the strategy, then continues with the rest
    IO(S(foldExpr(e.f)((_: Unit) => ().point[IO], eval).unsafePerformIO)) >> e.a
}

object ChanExprEval {
  def apply[A](e: ChanExpr[IO[A]]): IO[A] = e match {
    // The type pattern binds the channel's element type a, so newChan creates a matching Chan.
    case NewChan(f: (Chan[a] => IO[A])) => Chan.newChan[a] >>= f
    case ReadChan(c, f) => c.read >>= f
    case WriteChan(c, a, b) => c.write(a) >> b
  }
}
