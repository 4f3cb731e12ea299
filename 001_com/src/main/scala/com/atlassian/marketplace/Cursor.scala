/*
 * Pairs a lazy stream of items with an Int count carried alongside it, and gives scalaz instances
 * so cursors can be mapped, bound, concatenated, traversed and compared.
 */
package com.atlassian.marketplace

import scalaz.{MonadPlus, Equal, Monoid, Traverse, Applicative}
import scalaz.std.stream._
import scala.collection.immutable.Stream

/**
 * A lightweight type for paginated results and streams of results: the items seen so far, plus a count.
 */
case class Cursor[+A](xs: Stream[A], count: Int) {
  /**
   * Keeps the outer count and drops the inner ones, so Cursor(Stream(1,2),10) bound to cursors of
   * count 5 still has count 10.
   */
  def flatMap[B](f: A => Cursor[B]) = Cursor(xs.flatMap(f(_).xs), count)
  def map[B](f: A => B) = Cursor(xs.map(f), count)
}

object Cursor {
  implicit lazy val cursorInstances: MonadPlus[Cursor] = new MonadPlus[Cursor] with Traverse[Cursor] {
    def empty[A] = Cursor(Stream.empty, 0)
    // Counts add (3 and 4 give 7), while #::: leaves y's stream unevaluated until it is reached.
    def plus[A](x: Cursor[A], y: => Cursor[A]): Cursor[A] = Cursor(x.xs #::: y.xs, x.count + y.count)
    def point[A](a: => A) = Cursor(Stream(a), 1)
    def bind[A, B](fa: Cursor[A])(f: A => Cursor[B]): Cursor[B] = fa flatMap f
    def traverseImpl[G[_], A, B](fa: Cursor[A])(f: A => G[B])(implicit G: Applicative[G]): G[Cursor[B]] =
      G.map(Traverse[Stream].traverseImpl(fa.xs)(f))(a => Cursor(a, fa.count))
  }

  implicit def cursorEqual[A: Equal]: Equal[Cursor[A]] = new Equal[Cursor[A]] {
    // Compares items only, so cursors that differ just in count are equal.
    def equal(a: Cursor[A], b: Cursor[A]) = Equal[Stream[A]].equal(a.xs, b.xs)
  }

  implicit def cursorMonoid[A]: Monoid[Cursor[A]] = new Monoid[Cursor[A]] {
    def zero = Cursor(Stream.empty, 0)
    def append(x: Cursor[A], y: => Cursor[A]) = Cursor(x.xs #::: y.xs, x.count + y.count)
  }
}
