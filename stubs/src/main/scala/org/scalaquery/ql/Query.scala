// Stands in for ScalaQuery's org.scalaquery.ql (no Scala 2.11 build is served): columns, projections and queries
// that build PostgreSQL SELECTs, every value a JDBC parameter, and run them on the thread's session.
package org.scalaquery.ql

import org.scalaquery.session.Session
import scala.collection.generic.CanBuildFrom

/** What a query selects: its columns, read back into one value (a tuple for several). */
abstract class ColumnBase[+T] {
  def cols: List[Column[_]]
  def build(vs: List[Any]): T = (if (vs.size == 1) vs.head else Class.forName("scala.Tuple" + vs.size)
    .getConstructors.head.newInstance(vs.map(_.asInstanceOf[AnyRef]): _*)).asInstanceOf[T]
}

/** An SQL fragment with its parameters; `read` turns the JDBC value into T. */
class Column[T](val sql: String, val params: List[Any] = Nil, val read: AnyRef => Any = identity) extends ColumnBase[T] {
  def cols = List(this)
  def ~[U](c: Column[U]) = new Projection[(T, U)](List(this, c))
  def ? = new Column[Option[T]](sql, params, Option(_))
  private def bin[U](o: String, c: Column[_]) = Column[U]("(", this, o, c, ")")
  def is(c: Column[T]) = bin[Boolean](" = ", c)
  def ===(c: Column[T]) = is(c)
  def >=(c: Column[T]) = bin[Boolean](" >= ", c)
  def <=(c: Column[T]) = bin[Boolean](" <= ", c)
  def +(c: Column[T]) = bin[T](" + ", c)
  def &&(c: Column[Boolean]) = bin[Boolean](" AND ", c)
  def ||(c: Column[Boolean]) = bin[Boolean](" OR ", c)
  def like(c: Column[String]) = bin[Boolean](" LIKE ", c)
  def ++(c: Column[String]) = bin[String](" || ", c)
  def toLowerCase = Column[String]("lower(", this, ")")
  def asColumnOf[U](implicit t: TypeMapper[U]) = Column[U]("CAST(", this, " AS " + t.sqlType + ")")
}

object Column {
  /** Joins SQL text and columns into one fragment, the columns' parameters in their order. */
  def apply[T](parts: Any*) = new Column[T](parts.map { case c: Column[_] => c.sql case s => s }.mkString,
    parts.toList.flatMap { case c: Column[_] => c.params case _ => Nil })
  def list(pre: String, cs: List[Column[_]], sep: String) =
    if (cs.isEmpty) Column[Unit]() else Column[Unit](pre :: cs.flatMap(List(sep, _)).tail: _*)
}

object ConstColumn { def apply[T](v: T) = new Column[T]("?", List(v)) }

class Projection[T](val cols: List[Column[_]]) extends ColumnBase[T] {
  def ~[U, O](c: Column[U])(implicit a: Ap[T, U, O]) = new Projection[O](cols :+ c)
}

/** Types a projection grown by one column: the tuple T with U appended is O. */
class Ap[T, U, O]
object Ap {
  implicit def a3[A,B,C]: Ap[(A,B),C,(A,B,C)] = new Ap
  implicit def a4[A,B,C,D]: Ap[(A,B,C),D,(A,B,C,D)] = new Ap
  implicit def a5[A,B,C,D,E]: Ap[(A,B,C,D),E,(A,B,C,D,E)] = new Ap
  implicit def a6[A,B,C,D,E,F]: Ap[(A,B,C,D,E),F,(A,B,C,D,E,F)] = new Ap
  implicit def a7[A,B,C,D,E,F,G]: Ap[(A,B,C,D,E,F),G,(A,B,C,D,E,F,G)] = new Ap
  implicit def a8[A,B,C,D,E,F,G,H]: Ap[(A,B,C,D,E,F,G),H,(A,B,C,D,E,F,G,H)] = new Ap
  implicit def a9[A,B,C,D,E,F,G,H,I]: Ap[(A,B,C,D,E,F,G,H),I,(A,B,C,D,E,F,G,H,I)] = new Ap
  implicit def a10[A,B,C,D,E,F,G,H,I,J]: Ap[(A,B,C,D,E,F,G,H,I),J,(A,B,C,D,E,F,G,H,I,J)] = new Ap
  implicit def a11[A,B,C,D,E,F,G,H,I,J,K]: Ap[(A,B,C,D,E,F,G,H,I,J),K,(A,B,C,D,E,F,G,H,I,J,K)] = new Ap
  implicit def a12[A,B,C,D,E,F,G,H,I,J,K,L]: Ap[(A,B,C,D,E,F,G,H,I,J,K),L,(A,B,C,D,E,F,G,H,I,J,K,L)] = new Ap
  implicit def a13[A,B,C,D,E,F,G,H,I,J,K,L,M]: Ap[(A,B,C,D,E,F,G,H,I,J,K,L),M,(A,B,C,D,E,F,G,H,I,J,K,L,M)] = new Ap
  implicit def a14[A,B,C,D,E,F,G,H,I,J,K,L,M,N]: Ap[(A,B,C,D,E,F,G,H,I,J,K,L,M),N,(A,B,C,D,E,F,G,H,I,J,K,L,M,N)] = new Ap
  implicit def a15[A,B,C,D,E,F,G,H,I,J,K,L,M,N,O]: Ap[(A,B,C,D,E,F,G,H,I,J,K,L,M,N),O,(A,B,C,D,E,F,G,H,I,J,K,L,M,N,O)] = new Ap
  implicit def a16[A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P]: Ap[(A,B,C,D,E,F,G,H,I,J,K,L,M,N,O),P,(A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P)] = new Ap
  implicit def a17[A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q]: Ap[(A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P),Q,(A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q)] = new Ap
  implicit def a18[A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R]: Ap[(A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q),R,(A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R)] = new Ap
  implicit def a19[A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S]: Ap[(A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R),S,(A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S)] = new Ap
  implicit def a20[A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T]: Ap[(A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S),T,(A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T)] = new Ap
}

case class Join[+L, +R](left: L, right: R)

object Ordering {
  def Asc(c: Column[_]) = Column[Unit](c, " ASC")
  def Desc(c: Column[_]) = Column[Unit](c, " DESC")
}

class TypeMapper[T](val sqlType: String)
/**
 * Only String has an implicit mapper in this stub, and it casts to PostgreSQL text. ScalaQuery's
 * own TypeMapper object also gives implicit mappers for Int, Long, Boolean and other basic types,
 * so asColumnOf to those types compiles against ScalaQuery but not against this stub.
 */
object TypeMapper { implicit val string = new TypeMapper[String]("text") }

case class Query[+E](value: E, from: List[Column[_]] = Nil, where: List[Column[_]] = Nil, order: List[Column[_]] = Nil,
                     offset: Int = 0, limit: Option[Int] = None) {
  def filter(f: E => Column[Boolean]) = copy(where = where :+ f(value))
  def withFilter(f: E => Column[Boolean]) = filter(f)
  def map[F](f: E => F) = copy(value = f(value))
  def flatMap[F](f: E => Query[F]) = { val q = f(value); q.copy(from = from ++ q.from, where = where ++ q.where, order = order ++ q.order) }
  def drop(n: Int) = copy(offset = n)
  def take(n: Int) = copy(limit = Some(n))
  /** The number of rows, unordered and unpaged, as a scalar subquery. */
  def count = Column[Int]("(SELECT CAST(count(*) AS int)", clauses(false), ")")
  def clauses(paged: Boolean) = Column[Unit](Column.list(" FROM ", from, ", "), Column.list(" WHERE ", where, " AND "),
    if (paged) Column(Column.list(" ORDER BY ", order, ", "), Column.list(" LIMIT ", limit.map(ConstColumn(_)).toList, ""),
      " OFFSET ", ConstColumn(offset)) else "")
}

object Query {
  def orderBy(o: Column[_]*) = Query((), order = o.toList)

  implicit class Invoker[T](q: Query[ColumnBase[T]]) {
    def first(implicit s: Session): T = to[List]().head
    def to[C[_]]()(implicit s: Session, b: CanBuildFrom[Nothing, T, C[T]]): C[T] = {
      val cs = q.value.cols
      val sql = Column[Unit]("SELECT ", Column.list("", cs, ", "), q.clauses(true))
      val st = s.conn.prepareStatement(sql.sql)
      try {
        for ((p, i) <- sql.params.zipWithIndex) st.setObject(i + 1, p.asInstanceOf[AnyRef])
        val rs = st.executeQuery
        Iterator.continually(rs).takeWhile(_.next)
          .map(r => q.value.build(cs.zipWithIndex.map { case (c, i) => c.read(r.getObject(i + 1)) })).toList.to[C]
      } finally st.close()
    }
  }
}
