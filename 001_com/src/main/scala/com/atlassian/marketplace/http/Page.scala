/*
 * Holds one page of query results with the total count and its bounds, and derives the bounds for
 * neighbouring pages.
 */
package com.atlassian.marketplace.http

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.expr.QueryBounds
import scalaz._
import scalaz.Scalaz._

case class Page[A](elts: Stream[A], count: Long, bounds: QueryBounds) {
  def prev: Option[QueryBounds] = if (bounds.offset === 0) none else some(bounds.prev)
  /**
   * Example: offset 20, limit 10, count 30 gives 30 >= 30, so there is no next page.
   */
  def next: Option[QueryBounds] = if (bounds.offset + bounds.limit >= count) none else some(bounds.next)

  // Wraps around to the offset of the last page
  def wrappingPrev: QueryBounds = prev getOrElse {
    // A zero limit is returned unchanged to avoid dividing by zero. Example: count 25, limit 10
    // gives 24 - 4 = 20; count 0 gives -1 - (-1) = 0.
    if (bounds.limit === 0) bounds
    else new QueryBounds(((count - 1) - ((count - 1) % bounds.limit)).toInt, bounds.limit)
  }

  def map[B](f: A => B): Page[B] = new Page(elts.map(f), count, bounds)
}

object Page {
  def apply[A](cursor: Cursor[A], bounds: QueryBounds): Page[A] = new Page(cursor.xs, cursor.count, bounds)

  implicit val PageFunctor: Functor[Page] = new Functor[Page] {
    def map[A, B](a: Page[A])(f: (A) => B) = a map f
  }
}
