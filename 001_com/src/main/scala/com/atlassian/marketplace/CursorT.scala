package com.atlassian.marketplace

import scalaz._

/**
 * Like [[Cursor]], but with another type constructor inserted via StreamT. Use [[fromCursor]] to wrap an
 * existing [[Cursor]], or [[toCursor]] to retrieve results as a [[Cursor]].
 */
case class CursorT[F[+_], +A](xs: StreamT[F, A], count: F[Int]) {
  def flatMap[B](f: A => CursorT[F, B])(implicit F: Bind[F]): CursorT[F, B] =
    // Keeps the outer count; inner cursors' counts are dropped.
    CursorT(xs.flatMap(f(_).xs), count)
  def map[B](f: A => B)(implicit F: Functor[F]): CursorT[F, B] =
    CursorT(xs.map(f), count)
  def toCursor(implicit F: Monad[F]): F[Cursor[A]] =
    // Runs the whole stream inside F, so an endless StreamT never completes.
    F.map2(xs.toStream, count)(Cursor(_, _))
}

object CursorT {
  def fromCursor[F[+_], A](c: F[Cursor[A]])(implicit F: Applicative[F]): CursorT[F, A] =
    // c is mapped twice, once for the items and once for the count.
    CursorT(StreamT.fromStream(F.map(c)(_.xs)), F.map(c)(_.count))

  implicit def cursorTMonad[F[+_]](implicit F: Monad[F]): Monad[({type f[x] = CursorT[F, x]})#f] = new Monad[({type f[x] = CursorT[F, x]})#f] {
    private val SM = Monad[({type f[x] = StreamT[F, x]})#f]
    def point[A](a: => A) = CursorT(SM.point(a), F.point(1))
    def bind[A, B](fa: CursorT[F, A])(f: A => CursorT[F, B]) = fa flatMap f
  }
}
