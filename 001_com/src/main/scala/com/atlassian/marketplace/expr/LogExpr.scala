/*
 * Describes one log call as data: a logger name, a level, a lazily built message, an optional
 * exception and the next step a. A functor over a lets scalaz Free chain further steps after it.
 * Five helpers each build a one-step program that logs at a single level and then returns unit.
 */
package com.atlassian.marketplace.expr

import scalaz.{Free, Functor}

/**
 * An expression type representing a log message.
 */
case class LogExpr[+A](logger: String, lvl: LogLevel, msg: () => String, exc: Option[Throwable], a: A)

object LogExpr {
  /**
   * Only the continuation a is mapped, while logger, level, message and exception pass through
   * unchanged.
   */
  lazy val LogExprFunctor: Functor[LogExpr] = new Functor[LogExpr] {
    def map[A, B](e: LogExpr[A])(f: A => B) = e copy (a = f(e.a))
  }

  /**
   * The message stays unevaluated inside () => msg until an interpreter calls it, and exc is
   * always None in these helpers.
   */
  def logTrace[F[+_]](logger: String, msg: => String)(implicit FG: Injection[LogExpr, F], F: Functor[F]): Free[F, Unit] =
    Free.Suspend[F, Unit](FG.inj(LogExpr(logger, TRACE, () => msg, None, Free.Return[F, Unit](()))))
  def logDebug[F[+_]](logger: String, msg: => String)(implicit FG: Injection[LogExpr, F], F: Functor[F]): Free[F, Unit] =
    Free.Suspend[F, Unit](FG.inj(LogExpr(logger, DEBUG, () => msg, None, Free.Return[F, Unit](()))))
  def logInfo[F[+_]](logger: String, msg: => String)(implicit FG: Injection[LogExpr, F], F: Functor[F]): Free[F, Unit] =
    Free.Suspend[F, Unit](FG.inj(LogExpr(logger, INFO, () => msg, None, Free.Return[F, Unit](()))))
  def logWarn[F[+_]](logger: String, msg: => String)(implicit FG: Injection[LogExpr, F], F: Functor[F]): Free[F, Unit] =
    Free.Suspend[F, Unit](FG.inj(LogExpr(logger, WARN, () => msg, None, Free.Return[F, Unit](()))))
  def logError[F[+_]](logger: String, msg: => String)(implicit FG: Injection[LogExpr, F], F: Functor[F]): Free[F, Unit] =
    Free.Suspend[F, Unit](FG.inj(LogExpr(logger, ERROR, () => msg, None, Free.Return[F, Unit](()))))
}
