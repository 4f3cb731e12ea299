/*
 * Mixin that exposes the five LogExpr helpers as methods fixed to one expression type F, so
 * callers can write info(logger, msg) without type arguments.
 */
package com.atlassian.marketplace.expr

import scalaz.{Free, Functor}

/**
 * Helper trait for constructing free monads over an expression type that includes [[LogExpr]].
 */
trait LogFunctions[F[+_]] {
  /**
   * The implementer must supply both implicit members, and the helper methods below pick them up
   * implicitly.
   */
  implicit def FG: Injection[LogExpr, F]
  implicit def F: Functor[F]

  def trace(logger: String, msg: => String): Free[F, Unit] = LogExpr.logTrace[F](logger, msg)
  def debug(logger: String, msg: => String): Free[F, Unit] = LogExpr.logDebug[F](logger, msg)
  def info(logger: String, msg: => String): Free[F, Unit] = LogExpr.logInfo[F](logger, msg)
  def warn(logger: String, msg: => String): Free[F, Unit] = LogExpr.logWarn[F](logger, msg)
  def error(logger: String, msg: => String): Free[F, Unit] = LogExpr.logError[F](logger, msg)
}
