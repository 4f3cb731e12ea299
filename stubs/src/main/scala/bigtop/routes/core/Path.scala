// Stands in for bigtop's typed routes, bigtop.routes.core (no Scala 2.11 build is served): a Path is a list of literal
// and argument segments; it decodes request path segments into an HList of the arguments, and encodes such a list
// back into path segments.
package bigtop.routes.core

sealed trait HList
final case class HCons[H, T <: HList](head: H, tail: T) extends HList { def ::[A](a: A) = HCons(a, this) }
sealed trait HNil extends HList { def ::[A](a: A) = HCons(a, this) }
case object HNil extends HNil

trait Arg[A] {
  def decode(in: String): Option[A]
  def encode(out: A): String
}

object StringArg extends Arg[String] {
  def decode(in: String) = Some(in)
  def encode(out: String) = out
}

sealed trait Path {
  type Inner <: HList
  def decode(in: List[String]): Option[Inner]
  def encode(args: Inner): List[String]
}

sealed trait PNil extends Path {
  type Inner = HNil
  def decode(in: List[String]) = if (in.isEmpty) Some(HNil) else None
  def encode(args: HNil) = Nil
  def :/:(lit: String) = PLiteral[PNil](lit, this)
  def :/:[A](arg: Arg[A]) = PMatch[A, PNil](arg, this)
}
case object PNil extends PNil

final case class PLiteral[T <: Path](lit: String, tail: T) extends Path {
  type Inner = tail.Inner
  def decode(in: List[String]) = if (in.headOption == Some(lit)) tail.decode(in.tail) else None
  def encode(args: Inner) = lit :: tail.encode(args)
  def :/:(lit: String) = PLiteral[PLiteral[T]](lit, this)
  def :/:[A](arg: Arg[A]) = PMatch[A, PLiteral[T]](arg, this)
}

final case class PMatch[A, T <: Path](arg: Arg[A], tail: T) extends Path {
  type Inner = HCons[A, tail.Inner]
  def decode(in: List[String]) =
    for (h <- in.headOption; a <- arg.decode(h); t <- tail.decode(in.tail)) yield HCons[A, tail.Inner](a, t)
  def encode(args: Inner) = arg.encode(args.head) :: tail.encode(args.tail)
  def :/:(lit: String) = PLiteral[PMatch[A, T]](lit, this)
  def :/:[B](arg: Arg[B]) = PMatch[B, PMatch[A, T]](arg, this)
}
