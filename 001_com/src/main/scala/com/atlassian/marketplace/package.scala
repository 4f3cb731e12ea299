/*
 * Collects type aliases, conversions and small helpers for code that runs effects in scalaz IO,
 * often inside OptionT, StreamT or EitherT and read through Kleisli. The usual path starts with a
 * plain Option or Stream, lifted by liftK into a Kleisli that ignores its input, then moved into
 * the IO layer by one of the `~>` conversions through mapK. collectK and collectKO go the other
 * way, gathering a transformer result back into plain IO. The rest adds tagged types, URI parsing
 * as Validation, list index edits, lens syntax and typeclass instances.
 */
package com.atlassian

import java.net.URISyntaxException
import scala.util.control.Exception.catching
import scalaz._, Scalaz._
import scalaz.effect.IO
import scalaz.syntax.Ops

/**
 * scalaz utilities and general goodies go here
 */
package object marketplace {
  /** Tag for non-negative integers */
  trait Natural

  /** Non-negative integers */
  type ℕ = Int @@ Natural

  /** Tag for non-empty strings */
  trait NonEmpty

  type UserName = String @@ NonEmpty

  /**
   * Each alias fixes IO as the base monad, so the transformer has one free type parameter and can
   * appear on either side of `~>`.
   */
  type OptionIO[+A] = OptionT[IO, A]
  type IOOption[A] = IO[Option[A]]
  type StreamIO[+A] = StreamT[IO, A]
  type EitherIO[A, B] = EitherT[IO, A, B]

  type CursorIO[A] = CursorT[IO, A]

  /**
   * Reader over a context C whose IO gives a ServiceResult rather than a bare value.
   */
  type ContextIOResult[C, A] = Kleisli[IO, C, external.ServiceResult[A]]
  type Mpac[C, A] = Kleisli[IO, C, A]
  type MpacO[C, A] = Kleisli[OptionIO, C, A]
  type OptionKOT[C, A] = Kleisli[OptionIO, C, A]

  /**
   * point only wraps the Option in IO, so running it has no side effect: Some(1) runs to Some(1).
   */
  val optionToOptionIO: Option ~> OptionIO = new (Option ~> OptionIO) {
    def apply[A](a: Option[A]) = OptionT(IO.ioMonadCatchIO.point(a))
  }

  /**
   * Pairs with equal keys share one mutable Set: List((1,"a"),(1,"b"),(1,"a")) gives 1 -> Set(a,
   * b), with the repeated pair collapsed.
   */
  def list2multimap[A, B](list: List[(A, B)]) =
    list.foldLeft(new collection.mutable.HashMap[A, collection.mutable.Set[B]] with collection.mutable.MultiMap[A, B]) { (acc, pair) =>
      acc.addBinding(pair._1, pair._2)
    }

  val optionIOToIO: OptionIO ~> IOOption = new (OptionIO ~> IOOption) {
    def apply[A](a: OptionIO[A]) = a.run
  }

  val listIODistinct: StreamIO ~> StreamIO = new (StreamIO ~> StreamIO) {
    // toStream gathers every element inside IO before distinct runs, so the whole stream is read
    // before anything is returned.
    def apply[A](xs: StreamIO[A]) = StreamT.fromStream(xs.toStream.map(_.distinct))
  }

  /**
   * Both an outer None and Some(None) flatten to None; only Some(Some(a)) gives Some(a).
   */
  def joinOptionIO[A]: OptionIO[Option[A]] => IO[Option[A]] = (a: OptionT[IO, Option[A]]) => a.run.map(_.join)

  val listToStreamIO: Stream ~> StreamIO = new (Stream ~> StreamIO) {
    def apply[A](a: Stream[A]) = StreamT.fromStream(IO.ioMonadCatchIO.point(a))
  }

  val optionToStreamIO: Option ~> StreamIO = new (Option ~> StreamIO) {
    def apply[A](a: Option[A]) = StreamT.fromStream(IO.ioMonadCatchIO.point(a.toStream))
  }

  val optionIOToStreamIO: OptionIO ~> StreamIO = new (OptionIO ~> StreamIO) {
    def apply[A](a: OptionIO[A]) = StreamT.fromStream(a.run.map(_.toStream))
  }

  def optionIOToEitherIO[A](a: A): OptionIO ~> ({ type f[x] = EitherT[IO, A, x] })#f =
    new (OptionIO ~> ({ type f[y] = EitherT[IO, A, y] })#f) {
      // `\/>` puts a Some value on the right and turns None into a left holding `a`.
      def apply[B](b: OptionIO[B]) = EitherT(b.run.map(_ \/> a))
    }

  def collectK[F[+_]: Monad, R, A](k: Kleisli[({ type f[+x] = StreamT[F, x] })#f, R, A]): Kleisli[F, R, Stream[A]] =
    // Each result is wrapped as a one-element Stream, so toStream yields an F of Stream of Streams
    // that flatten joins into one Stream.
    k.map(Stream(_)).mapK(_.toStream.map(_.flatten))

  def collectKO[F[+_]: Monad, R, A](k: Kleisli[({ type f[+x] = OptionT[F, x] })#f, R, A]): Kleisli[F, R, Option[A]] =
    // run gives F[Option[Option[A]]]; flatMap(identity) collapses it, so an empty OptionT and a
    // missing value both become None.
    k.map(some(_)).mapK(_.run.map(_.flatMap(identity)))

  /**
   * The resulting Kleisli ignores its C argument and returns `fa` for every input.
   */
  @inline def liftK[F[+_]: Monad, C, A](fa: F[A]): Kleisli[F, C, A] = fa.liftM[({ type f[g[+x], +y] = Kleisli[g, C, y] })#f]

  @inline def liftKLIO[C, A](la: Stream[A]): Kleisli[StreamIO, C, A] = liftK(la).mapK(listToStreamIO.apply)

  @inline def liftKOIO[C, A](oa: Option[A]): Kleisli[OptionIO, C, A] = liftK(oa).mapK(optionToOptionIO.apply)

  @inline def liftKOLIO[C, A](oa: Option[A]): Kleisli[StreamIO, C, A] = liftK(oa).mapK(optionToStreamIO.apply)

  @inline def pointK[F[+_]: Monad, C, A](a: => A): Kleisli[F, C, A] =
    Applicative[({ type f[x] = Kleisli[F, C, x] })#f].point(a)

  /**
   * Builds the Monoid zero of Kleisli from the Monoid of F[A]: for StreamIO it yields an empty
   * stream whatever the input.
   */
  @inline def zeroK[F[+_], C, A](implicit F: Monoid[F[A]]): Kleisli[F, C, A] =
    Monoid[Kleisli[F, C, A]].zero

  // Provides scalaz Validation wrapper for java.net.URI
  object URI {
    def apply(s: String): Validation[Throwable, java.net.URI] =
      // Only the two listed exceptions become failures, so URI(null) fails with the
      // NullPointerException; any other exception propagates.
      validating(classOf[URISyntaxException], classOf[NullPointerException])(new java.net.URI(s))
  }

  type URI = java.net.URI

  /** A URI with a scheme, such as a configured base URI; made by `AbsoluteURI(s)`. */
  sealed abstract case class AbsoluteURI(toURI: URI)

  object AbsoluteURI {
    def apply(s: String): Validation[Throwable, AbsoluteURI] =
      URI(s) flatMap { u =>
        // A parse failure passes through unchanged, and a parseable relative string such as "/x"
        // fails as "Not absolute"; the anonymous subclass is the only way past the sealed abstract
        // case class.
        if (u.isAbsolute) (new AbsoluteURI(u) {}).success else new URISyntaxException(s, "Not absolute").fail
      }

    /** The site root "/", the base when none is configured: links made absolute against it stay host-relative. */
    val root: AbsoluteURI = new AbsoluteURI(new java.net.URI("/")) {}

    /** Drops one trailing "/": "http://host/" gives "http://host". */
    def removeTrailingSlash(s: String): String = s stripSuffix "/"

    implicit lazy val AbsoluteURIShow: Show[AbsoluteURI] = shows[AbsoluteURI](_.toURI.toString)
  }

  /**
   * Insert at pth index
   */
  def insertAt[A](a: A, p: Int, l: List[A]): List[A] = {
    // insertAt(9, 1, List(1,2,3)) splits into List(1) and List(2,3), giving List(1,9,2,3); p past
    // the end appends, a negative p prepends.
    val (front, back) = l.splitAt(p)
    front ::: a :: back
  }

  /**
   * drop at nth index
   */
  def dropIndex[T](xs: List[T], n: Int) = {
    // dropIndex(List(a,b,c), 1) gives List(a,c); an n outside 0 until length leaves the list
    // unchanged.
    val (l1, l2) = xs splitAt n
    l1 ::: (l2 drop 1)
  }

  /**
   * Placeholder for code that is not implemented yet.
   */
  def ??? : Nothing = sys.error("Not implemented")

  def returning[A](a: A)(f: A => Unit): A = { f(a); a }

  // Validation helpers

  /** Runs `f`, turning any of the given exceptions into a failure. */
  def validating[A](exceptions: Class[_]*)(f: => A): Validation[Throwable, A] =
    // Only the given classes are caught; a successful `f` comes back as success.
    catching(exceptions: _*).withApply(e => e.fail) { f.success }

  val getExceptionMessage = (e: Throwable) => e.getMessage

  /**
   * takeOpt(Some(2), Stream(1,2,3)) gives Stream(1,2); None returns the stream untouched.
   */
  def takeOpt[A](optNum: Option[Int], s: Stream[A]): Stream[A] =
    optNum.map(s.take(_)) getOrElse s

  implicit def DateOrder: Order[java.util.Date] = new Order[java.util.Date] {
    // fromInt maps the sign of compareTo to LT, EQ or GT.
    def order(a: java.util.Date, b: java.util.Date) = scalaz.Ordering.fromInt(a compareTo b)
  }
  implicit def DateTimeEqual: Equal[org.joda.time.DateTime] = Equal.equalA[org.joda.time.DateTime]
  implicit def DateTimeShow: Show[org.joda.time.DateTime] = Show.showFromToString[org.joda.time.DateTime]
  implicit val LocalDateShow: Show[org.joda.time.LocalDate] = Show.showFromToString[org.joda.time.LocalDate]

  trait Identify[T] {
    type Id = Long @@ T
    object Id {
      /**
       * The cast only adds the tag at compile time; the Long is unchanged and nothing is checked.
       */
      def apply(id: Long): Id = id.asInstanceOf[Id]
      implicit val TaggedIdShow: Show[Long @@ T] = Show.showFromToString[Long @@ T]
      implicit val TaggedIdEqual: Equal[Long @@ T] = Equal.equalA[Long @@ T]
    }
  }

  trait Entity[A] { def id(a: A): Long @@ A }
  object Entity {
    def apply[E: Entity] = implicitly[Entity[E]]
    def entityId[A](f: A => Long @@ A): Entity[A] = new Entity[A] { def id(a: A) = f(a) }
  }

  trait LensExtra[A, B] {
    import scalaz.State

    val value: A @> B

    def :=?(bo: Option[B]): State[A, Unit] =
      // None leaves the state as it was; Some(b) writes b through the lens.
      State(a => (bo.map(value.set(a, _)).getOrElse(a), ()))
  }

  implicit def LensToLensExtra[A, B](lens: A @> B): LensExtra[A, B] = new LensExtra[A, B] {
    val value = lens
  }

  /** Composes a lens onto an applicative field with a lens on the field's contents. */
  def applicAndThen[A, B, C, F[_]: Applicative](x: A @> F[B], y: B @> C): A @> F[C] = {
    // The setter pairs old and new contents with `<**>` and sets each; for Option, setting Some(c)
    // into None stays None.
    val yy = Lens.lensg[F[B], F[C]](
      fb => fc => (fb <**> fc)((b, c) => y.set(b, c)),
      fb => fb.map(y.get)
    )
    x andThen yy
  }

  case class SemigroupLens[S, G](lens: S @> G, m: Semigroup[G]) {
    /**
     * Appends `that` on the right of the current field value and returns the updated value in
     * State.
     */
    def |+|=(that: G): State[S, G] = lens %= (m.append(_, that))
  }

  implicit def semigroupLens[S, G: Semigroup](lens: S @> G): SemigroupLens[S, G] =
    SemigroupLens(lens, implicitly)

  trait MAExtra[M[_], A] {
    val value: M[A]

    def <&&>(b: M[A])(implicit bool: A =:= Boolean, f: Functor[M], ap: Apply[M]): M[Boolean] =
      (value |@| b)(_ && _)
  }

  implicit def MAtoMAExtra[M[+_], A](ma: M[A]): MAExtra[M, A] = new MAExtra[M, A] {
    val value = ma
  }

  /**
   * show and shows both use `f`, so the Cord and String forms always agree.
   */
  def shows[A](f: A => String) = new Show[A] {
    override def show(a: A) = Cord(f(a))
    override def shows(a: A) = f(a)
  }

  implicit lazy val URIShow: Show[URI] = shows[URI](_.toString)
  implicit lazy val DateShow: Show[java.util.Date] = shows[java.util.Date](_.toString)

  trait ExtraApplicativeOps[F[_], A] extends Ops[F[A]] {
    implicit def F: Applicative[F]

    /** If `cond` is true, runs `self` discarding its result, otherwise returns `F.pure(())`. */
    def whenM(cond: Boolean): F[Unit] = if (cond) F.map(self)(_ => ()) else F.pure(())
  }

  /**
   * Gives any F[A] with an Applicative the whenM syntax.
   */
  implicit def ToExtraApplicativeOps[F[_], A](fa: F[A])(implicit F0: Applicative[F]): ExtraApplicativeOps[F, A] =
    new ExtraApplicativeOps[F, A] { def self = fa; implicit def F: Applicative[F] = F0 }

  /** Turns predicate failure into `None`. */
  def requireThatM[M[+_]: Monad](m: M[Boolean]): OptionT[M, Unit] = OptionT(m.map(_.option(())))

  /** Turns predicate failure into `None`. */
  def requireThat[M[+_]: Monad](b: Boolean): OptionT[M, Unit] = OptionT(Monad[M].point(b.option(())))
}
